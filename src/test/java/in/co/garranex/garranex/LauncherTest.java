/*
 * Covers the login screen and its settings. A successful login should store the session, academic
 * year and user name in the "GlobalConfig" preferences, and open HomeActivity with both students
 * in the spinner and all eleven menu entries. The saved settings decide the host, port and path of
 * every request. A port that is no port is refused while the saved one stays. Empty fields, no
 * network, a refusal and an error page each show their own toast and keep the user on the login
 * screen.
 */
package in.co.garranex.garranex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import in.co.garranex.garranex.activities.HomeActivity;
import in.co.garranex.garranex.activities.LauncherActivity;
import in.co.garranex.garranex.activities.SettingsActivity;
import in.co.garranex.garranex.utils.Utils;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTest {

    @Test
    public void loginKeepsTheSessionAndOpensHomeWithTheStudentsAndTheMenu() throws Exception {
        HomeActivity home = logIn(MENU);

        // loginRequest is the request that logIn took from the server.
        HttpUrl url = loginRequest.getRequestUrl();
        assertEquals("parent", url.queryParameter("loginid"));
        // The password goes as "Password" with a capital P, while the id goes as "loginid".
        assertEquals("secret", url.queryParameter("Password"));
        // The reply sends 41 as a JSON number, yet it is read back with getString, so it must be
        // stored as the string "41".
        assertEquals("41", prefs().getString("SessionID", null));
        assertEquals("2026-27", prefs().getString("AcademicYear", null));
        assertEquals("parent", prefs().getString("UserName", null));

        Spinner spinner = home.findViewById(R.id.student_spinner);
        // One spinner entry for each of the two student ids.
        assertEquals(2, spinner.getAdapter().getCount());
        // Entries are Utils.StudentObject; item 1 pairs the second value of each array, "Ravi"
        // with "V B".
        assertEquals("Ravi", ((Utils.StudentObject) spinner.getAdapter().getItem(1)).STUDENT_NAME);
        assertEquals("V B", ((Utils.StudentObject) spinner.getAdapter().getItem(1)).STUDENT_CLASS);

        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // One entry for each of the eleven names in MENU, in order, with titles upper-cased.
        assertEquals(11, menu.size());
        assertEquals("HOME", menu.getItem(0).getTitle().toString());
        assertEquals("LOGOUT", menu.getItem(10).getTitle().toString());
    }

    @Test
    public void settingsPointEveryRequestAtTheSavedServer() throws Exception {
        LauncherActivity launcher = launch();
        // A second visit shows the values that launch() saved, so they outlived the first
        // SettingsActivity.
        SettingsActivity settings = openSettings(launcher);
        assertEquals("127.0.0.1", ((EditText) settings.findViewById(R.id.host)).getText().toString());
        assertEquals(String.valueOf(server.getPort()), ((EditText) settings.findViewById(R.id.port)).getText().toString());
        assertEquals("school", ((EditText) settings.findViewById(R.id.path)).getText().toString());

        logInWith(launcher, "parent", "secret");
        // The saved path "school" is placed ahead of "/WebService/UserLogin.php".
        assertEquals("/school/WebService/UserLogin.php", take().getRequestUrl().encodedPath());
    }

    @Test
    public void settingsRefuseAPortThatIsNoPortAndKeepTheSavedOne() throws Exception {
        LauncherActivity launcher = launch();
        // An empty field, and 70000, which is above the largest TCP port of 65535.
        for (String port : new String[] {"", "70000"}) {
            SettingsActivity settings = openSettings(launcher);
            type(settings, R.id.port, port);
            settings.findViewById(R.id.ok_btn).performClick();
            // A refused port keeps the screen open and marks the field with an error.
            assertFalse(settings.isFinishing());
            assertNotNull(((EditText) settings.findViewById(R.id.port)).getError());
        }
        // Port is kept as an int; 0 is only getInt's default when the key is absent.
        assertEquals(server.getPort(), prefs().getInt("Port", 0));
    }

    @Test
    public void emptyFieldsNoNetworkARefusalAndAnErrorPageEachGiveTheirMessage() throws Exception {
        LauncherActivity launcher = launch();
        logInWith(launcher, "parent", "");
        assertEquals("Please enter User Name and Password!", ShadowToast.getTextOfLatestToast());
        // Cleared so that the second check cannot pass on the first toast.
        ShadowToast.reset();
        logInWith(launcher, "", "secret");
        assertEquals("Please enter User Name and Password!", ShadowToast.getTextOfLatestToast());

        // The current network info is kept so it can be restored after the no-network step.
        ConnectivityManager connectivity = (ConnectivityManager) launcher.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, login must stop before sending anything; the request count below
        // is checked to be 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        logInWith(launcher, "parent", "secret");
        assertEquals("Cannot connect, please check your internet connection!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        answer("{\"RespCode\":\"F\",\"RespMsg\":\"Invalid login id or password\"}");
        logInWith(launcher, "parent", "wrong");
        take();
        until(() -> "Invalid login id or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refusal starts no activity and leaves the launcher open.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());

        answerErrorPage();
        logInWith(launcher, "parent", "secret");
        take();
        until(() -> "Something went wrong!".equals(ShadowToast.getTextOfLatestToast()));
        // The error page must also dismiss the progress dialog shown while the request ran.
        assertTrue(progressDialogClosed());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
