/*
 * Downloads the English manual through Fixtures, then checks that the app records version 1.0 for
 * language id 1 and that 1.pdf is saved in the English material folder.
 */
package hk.edu.garderio.aic.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void downloadsEnglishManual() throws Exception {
        Fixtures.download(1, AppUtils.englishLanguage);
        assertEquals("1.0", MyApplication.getMaterialVersions().get(1).getMaterialVersion());
        assertTrue(new File(MyApplication.getMaterialDir(AppUtils.englishLanguage), "1.pdf").exists());
    }
}
