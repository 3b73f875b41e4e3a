package hk.edu.garderio.aic.basic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freshInstallReachesLogin() throws Exception {
        assertEquals(LoginActivity.class, AppRunner.launch().getClass());
    }
}
