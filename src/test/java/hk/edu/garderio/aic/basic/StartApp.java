package hk.edu.garderio.aic.basic;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import hk.cuhk.edu.aic.basic.R;

/**
 * The start command (README): launches the app under Robolectric from its manifest's launcher
 * activity, lets the splash run, and prints the screen it reaches with its visible texts. Given
 * -Duser and -Dpassword, it then logs in on that screen, accepts the terms, and prints the next
 * screen and the dialog shown on it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = AppRunner.launch();
        print(screen);
        String user = System.getProperty("user");
        if (user != null) {
            ((EditText) screen.findViewById(R.id.etUsername)).setText(user);
            ((EditText) screen.findViewById(R.id.etPassword)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.btnLogin).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Activity next = AppRunner.next(15000);
            print(next == null ? screen : next);
        }
    }

    private static void print(Activity screen) throws Exception {
        AppRunner.idle(500);
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.print(AppRunner.screen(screen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            System.out.print(AppRunner.screen(dialog.getWindow().getDecorView()));
        }
    }
}
