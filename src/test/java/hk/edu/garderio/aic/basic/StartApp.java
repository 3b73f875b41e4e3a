package hk.edu.garderio.aic.basic;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app under Robolectric from its manifest's launcher
 * activity, lets the splash run, and prints the screen it reaches with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = AppRunner.launch();
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.print(AppRunner.screen(screen));
    }
}
