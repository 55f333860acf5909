package in.co.garranex.garranex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import in.co.garranex.garranex.activities.HomeActivity;
import in.co.garranex.garranex.activities.LauncherActivity;
import in.co.garranex.garranex.activities.SettingsActivity;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a MockWebServer standing for the school's web service, and the app driven as a person would. */
public abstract class AppTest {
    /**
     * Every drawer entry, in the order the server sends them in Menu_List. LauncherTest expects
     * exactly these 11 entries.
     */
    protected static final String MENU = "Home,Messages,HomeWork,AbesentInfo,FeesInfo,PaymentInfo,AcademicInfo,Tuturials,Gallary,ChangePassword,Logout";

    /**
     * Each test gets a fresh server on a free port. Requests reach it only after launch() has
     * saved that port in Settings.
     */
    protected final MockWebServer server = new MockWebServer();
    protected RecordedRequest loginRequest;

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * This is the file where the app keeps the settings and the session. The tests read SessionID,
     * AcademicYear, UserName and Port from it.
     */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GlobalConfig", Context.MODE_PRIVATE);
    }

    /**
     * The settings button only records an intent. Robolectric does not start the activity, so it
     * is built here from that intent.
     */
    protected static SettingsActivity openSettings(LauncherActivity launcher) {
        launcher.findViewById(R.id.settings_btn).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Starts the manifest's launcher activity, as Android's launcher would, and points it at the server through Settings. */
    protected LauncherActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // This checks that the manifest names LauncherActivity as the launcher entry, not only
        // that the class exists.
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        SettingsActivity settings = openSettings(launcher);
        type(settings, R.id.host, "127.0.0.1");
        type(settings, R.id.port, String.valueOf(server.getPort()));
        // With these values, requests go to /school/WebService/<script> on the mock server, which
        // the path checks in every test expect.
        type(settings, R.id.path, "school");
        settings.findViewById(R.id.ok_btn).performClick();
        // Settings finish only when the values are accepted. An invalid port keeps the screen
        // open.
        assertTrue(settings.isFinishing());
        return launcher;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void logInWith(LauncherActivity launcher, String user, String password) {
        type(launcher, R.id.user_name, user);
        type(launcher, R.id.password, password);
        launcher.findViewById(R.id.login_btn).performClick();
    }

    /** Logs in as "parent" with two students and the given menu; returns HomeActivity as the login opened it. */
    protected HomeActivity logIn(String menu) throws Exception {
        LauncherActivity launcher = launch();
        // Lists come as objects keyed "0", "1", and so on. login_session_id is the number 41, and
        // later requests must carry it as "41".
        answer("{\"RespCode\":\"S\",\"AcademicYear\":\"2026-27\","
                + "\"Array_StudentID\":" + list("S1", "S2") + ",\"Array_StudentName\":" + list("Asha", "Ravi")
                + ",\"Array_ClassName\":" + list("III A", "V B") + ",\"Menu_List\":\"" + menu + "\",\"login_session_id\":41}");
        logInWith(launcher, "parent", "secret");
        // The login request is taken now, so later take() calls see only the requests sent after
        // login.
        loginRequest = take();
        // The reply is handled off the main thread. This waits until the session is saved and
        // HomeActivity has been started.
        until(() -> prefs().contains("SessionID") && shadowOf(launcher).peekNextStartedActivity() != null);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    /** Picks a drawer entry, as a tap on it does, and returns the fragment that it shows. */
    protected static Fragment open(HomeActivity home, int menuId) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(menuId, 0);
        // The fragment transaction commits on the main looper. Until the looper runs, the
        // container still holds the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
    }

    protected void answer(String json) {
        server.enqueue(new MockResponse().setBody(json));
    }

    /** A server error: an HTML page, not JSON. */
    protected void answerErrorPage() {
        // A status of 500 with an HTML body cannot be read as JSON. The tests expect this to end
        // in "Something went wrong!".
        server.enqueue(new MockResponse().setResponseCode(500).setBody("<html><body>Internal Server Error</body></html>"));
    }

    protected static boolean progressDialogClosed() {
        // This reads only the latest dialog, so it holds only while the progress dialog is the
        // last one shown.
        return !ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Answers the list's pending request; waits, without running the main thread, until the network callback hands it
     * work, and checks that the list's adapter held no rows meanwhile: a ListView's adapter may change only on the main
     * thread. Then runs that work.
     */
    protected void rowsArriveOnTheMainThread(ListView list, String json) throws InterruptedException {
        answer(json);
        long end = System.currentTimeMillis() + 10000;
        // It checks isIdle without running the looper, so the callback's posted task stays queued
        // until the row check below.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Rows added off the main thread would already be counted here, before the looper runs.
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A list as the web service sends it: an object keyed "0", "1", ... */
    protected static String list(String... values) {
        // For example, list("a", "b") gives {"0":"a","1":"b"}. Values go in as given, so each must
        // already be valid inside a JSON string.
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < values.length; i++)
            json.append(i == 0 ? "" : ",").append('"').append(i).append("\":\"").append(values[i]).append('"');
        return json.append('}').toString();
    }

    protected RecordedRequest take() throws InterruptedException {
        // This fails after ten seconds instead of blocking forever when the app sends nothing.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", request);
        return request;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The looper is idled once before the first check, so tasks that are already posted can
        // satisfy the condition.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
