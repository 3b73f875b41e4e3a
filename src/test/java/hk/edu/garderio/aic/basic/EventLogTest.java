/*
 * Tests how opening material and saving events lead to uploads that reach the StubServer's event
 * log. Before each test, WorkManager is made available to the app, started by hand when
 * getInstance throws. Events go through DatabaseHelper into the local EVENT_LOG table, and
 * uploaded polls until the server holds the event and that table is empty. Two tests point the
 * static AppUtils.uploadEventLogUrl at an unreachable or silent address and restore it in finally,
 * so a failing test does not leave later code posting to the wrong place.
 */
package hk.edu.garderio.aic.basic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import app.util.AppUtils;
import fragment.MaterialListFragment;
import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.DatabaseHelper;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    /**
     * The app under test; WorkManager and the event database calls take it as their context.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * What the manifest's start-up provider does before the app starts (Robolectric runs no
     * providers, and androidx.startup's AppInitializer needs androidx.tracing, not on the class path).
     */
    @Before
    public void startWorkManager() {
        // getInstance throws IllegalStateException while WorkManager is uninitialised; only then
        // is the initializer run by hand.
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException notYet) {
            new WorkManagerInitializer().create(app);
        }
    }

    @Test
    public void openingMaterialLogsAnEventThatIsUploaded() throws Exception {
        // A logged-in account and the English manual must exist before MainActivity opens on tab
        // 1, whose fragment in frameLayout is the material list.
        LoginTest.login(LoginTest.account(1), "pw");
        Fixtures.download(1, AppUtils.englishLanguage);
        MainActivity main = (MainActivity) AppRunner.start(new Intent(app, MainActivity.class)
                .putExtra("tab_id", 1));
        ((MaterialListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout))
                .listView.performItemClick(null, 1, 0);
        // Clicking list position 1 only queues an intent; starting it through AppRunner is what
        // opens the material and logs the event.
        AppRunner.start(shadowOf(main).getNextStartedActivity());

        // uploaded returns only once the server holds the fid 1 event and the local table is
        // empty. The username the server recorded must equal the app's server host followed by its
        // API path.
        StubServer.EventLog event = uploaded("1");
        assertEquals(MyApplication.getServerHost() + MyApplication.getApiPath(), event.username);
    }

    @Test
    public void unreachableServerSchedulesARetryThatUploads() throws Exception {
        // Port 1 on localhost has no listener, so the first upload fails. The original URL is put
        // back in finally even if the wait throws.
        LoginTest.login(LoginTest.account(1), "pw");
        String url = AppUtils.uploadEventLogUrl;
        AppUtils.uploadEventLogUrl = "https://localhost:1/uploadEventLog2.php"; // nothing answers there
        WorkInfo retry;
        try {
            DatabaseHelper.saveEvent(app, "eLecture", "2");
            // Polls for up to 10 s for the unique upload work to be ENQUEUED, which is how the
            // scheduled retry shows here.
            long end = System.currentTimeMillis() + 10000;
            while ((retry = retry()) == null && System.currentTimeMillis() < end) {
                AppRunner.idle(50);
            }
        } finally {
            AppUtils.uploadEventLogUrl = url;
        }
        // The failed upload leaves its event in EVENT_LOG: exactly one row.
        assertEquals(1, rows());

        // WorkManager would run it 60 s later (by the wall clock): run it as WorkManager does
        Worker worker = (Worker) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(
                app, retry.getTags().iterator().next(), new WorkerParameters(retry.getId(), Data.EMPTY,
                        retry.getTags(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run,
                        null, null, null, null));
        // The worker above comes from the default factory, with the work's first tag used as the
        // worker class name, empty input, and Runnable::run as executor so it runs on this thread.
        // doWork must succeed, and uploaded then needs the fid 2 event on the server and no local
        // rows.
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        uploaded("2");
    }

    @Test
    public void uploadToASilentServerGivesWayToLaterUploads() throws Exception {
        LoginTest.login(LoginTest.account(1), "pw");
        String url = AppUtils.uploadEventLogUrl;
        // Port 0 asks the system for a free port. The socket accepts connections through its
        // backlog, but nothing reads or replies, so an upload to it stalls instead of failing at
        // once.
        try (ServerSocket silent = new ServerSocket(0)) { // takes connections, never answers
            AppUtils.uploadEventLogUrl = "https://localhost:" + silent.getLocalPort() + "/uploadEventLog2.php";
            DatabaseHelper.saveEvent(app, "eLecture", "3");
            // One second lets the upload of event 3 start against the silent port. The URL is then
            // restored, and six more seconds pass before event 4 is saved.
            AppRunner.idle(1000);
            AppUtils.uploadEventLogUrl = url;
            AppRunner.idle(6000);
            DatabaseHelper.saveEvent(app, "eLecture", "4");
            // uploaded also needs EVENT_LOG empty, so this passes only once events 3 and 4 have
            // both left the table and event 4 has reached the server.
            uploaded("4");
        } finally {
            // Restores the URL again in case the socket or a wait throws before the restore above.
            AppUtils.uploadEventLogUrl = url;
        }
    }

    /**
     * Returns the first work in the upload's unique work that is still ENQUEUED, or null; get()
     * blocks until WorkManager answers the query.
     */
    private WorkInfo retry() throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(AppUtils.uploadEventLogType).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) return info;
        }
        return null;
    }

    /** Waits for the server to have an event about fid with this session's token, and the app none. */
    private static StubServer.EventLog uploaded(String fid) throws Exception {
        // Polls for up to 10 s in 50 ms idle steps. A match needs the fid, a token equal to the
        // app's current MyApplication.getDownloadUrl(), and an empty EVENT_LOG, so leftover local
        // rows keep it waiting.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (StubServer.EventLog e : Fixtures.server().getEventLogs()) {
                if (e.fid.equals(fid) && e.token.equals(MyApplication.getDownloadUrl()) && rows() == 0) return e;
            }
            AppRunner.idle(50);
        }
        // Reached only when no event matched within the 10 s window.
        throw new AssertionError("no event uploaded for fid " + fid);
    }

    private static int rows() {
        // Counts EVENT_LOG rows through a fresh connection and closes it in finally, so no poll
        // leaves a database open.
        SQLiteDatabase db = DatabaseHelper.openEventSQLiteDatabase();
        try {
            return (int) android.database.DatabaseUtils.queryNumEntries(db, "EVENT_LOG");
        } finally {
            db.close();
        }
    }
}
