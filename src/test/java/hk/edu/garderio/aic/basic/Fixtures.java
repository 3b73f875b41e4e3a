package hk.edu.garderio.aic.basic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import hk.edu.garderio.aic.basic.item.AppLanguage;
import stub.StubServer;

/**
 * What the tests share: the stand-in server (one a JVM, on the port that the build gives the
 * app's base URL, serving a copy of stubs/server/data that a test may edit), the device's
 * network, and material downloaded through the app's own settings screen.
 */
public final class Fixtures {

    private static StubServer server;
    private static Path data;

    private Fixtures() {
    }

    /** The running stand-in server, started on first use. */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            data = Files.createTempDirectory(Paths.get("target"), "stub-data");
            copy(new File("stubs/server/data").toPath(), data);
            server = StubServer.start(Integer.getInteger("stub.port"), data.toFile());
        }
        return server;
    }

    /** The server's data folder, which it reads on every request. */
    public static File data(String name) throws Exception {
        server();
        return data.resolve(name).toFile();
    }

    /** Replaces one text in the server's data file. */
    public static void edit(String name, String from, String to) throws Exception {
        File file = data(name);
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace(from, to));
    }

    /** Puts the device on Wi-Fi (true) or on no network (false). */
    public static void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Downloads one language's manual (type 1) or e-lecture (type 2) from the stand-in server
     * through the settings screen, as the menu's download prompt does; returns the screen.
     */
    public static SettingsActivity download(int type, AppLanguage language) throws Exception {
        server();
        network(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("downloadDirectly", type).putExtra("lang", language);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent)
                .setup().get();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !downloaded(type, language)) {
            AppRunner.idle(100);
        }
        AppRunner.idle(200);
        return settings;
    }

    /**
     * Serves the data file with one text replaced as the language's next material version, and
     * updates the material to it through the settings screen; the data is put back after.
     */
    public static void update(AppLanguage language, String name, String from, String to) throws Exception {
        Path file = data(name).toPath(), languages = data("languages.csv").toPath();
        String text = Files.readString(file), versions = Files.readString(languages);
        String row = language.getApid() + "," + language.getShortForm() + ",";
        try {
            Files.writeString(file, text.replace(from, to));
            Files.writeString(languages, versions.replace(row + "1.0", row + "1.1"));
            download(1, language);
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end && !"1.1".equals(
                    MyApplication.getMaterialVersions().get(language.getApid()).getMaterialVersion())) {
                AppRunner.idle(100);
            }
        } finally {
            Files.writeString(file, text);
            Files.writeString(languages, versions);
        }
    }

    private static boolean downloaded(int type, AppLanguage language) {
        hk.edu.garderio.aic.basic.item.LocalMaterialVersion v =
                MyApplication.getMaterialVersions().get(language.getApid());
        String version = v == null ? null : type == 2 ? v.geteLectureVersion() : v.getMaterialVersion();
        return version != null && !version.isEmpty();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
