/*
 * Robolectric tests of app start-up. A launch with no saved state must land on the login screen,
 * and the loading screen must finish itself once it starts login, so back cannot return to it.
 */
package hk.edu.garderio.aic.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freshInstallReachesLogin() throws Exception {
        assertEquals(LoginActivity.class, AppRunner.launch().getClass());
    }

    @Test
    public void splashClosesWhenItOpensTheNextScreen() throws Exception {
        // The loading screen is started directly, so this test does not depend on the launcher's
        // choice of first screen.
        Activity splash = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
        // Up to ten seconds are allowed for the loading screen to hand over, and the started
        // intent must name LoginActivity.
        assertEquals(LoginActivity.class.getName(), AppRunner.waitForIntent(10000).getComponent().getClassName());
        assertTrue("back cannot return to it", splash.isFinishing());
    }
}
