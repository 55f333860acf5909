/*
 * Checks HomeActivity as a login through the mock server leaves it. The drawer should hold only
 * the entries the server's menu list names, with the home screen shown first. Choosing another
 * student in the spinner should re-request the open screen for that student. The back key should
 * close an open drawer before it offers the exit dialog, and logging out should send the session
 * to the server and finish the activity. Each test starts from logIn, which queues the login reply
 * before the tap so that the server has it ready.
 */
package in.co.garranex.garranex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import in.co.garranex.garranex.activities.HomeActivity;
import in.co.garranex.garranex.fragments.HomeFragment;
import in.co.garranex.garranex.fragments.MessagesFragment;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    @Test
    public void drawerHoldsOnlyTheEntriesThatTheServerNamesAndHomeComesFirst() throws Exception {
        // Three names are given here, so the drawer should drop every other entry that the full
        // MENU string would add.
        HomeActivity home = logIn("Home,FeesInfo,Logout");

        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        assertEquals(3, menu.size());
        // Index 1 is the second name, FeesInfo, which maps to R.id.fees and is titled in upper
        // case with a space, "FEES INFO".
        assertEquals(R.id.fees, menu.getItem(1).getItemId());
        assertEquals("FEES INFO", menu.getItem(1).getTitle().toString());
        // No drawer entry has been picked yet, yet the fragment container already holds
        // HomeFragment.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_layout) instanceof HomeFragment);
    }

    @Test
    public void pickingAnotherStudentReloadsTheCurrentScreenForThatStudent() throws Exception {
        HomeActivity home = logIn(MENU);
        // Queued before open() because opening the messages screen sends its request at once; an
        // empty success reply is enough, since only the request is checked.
        answer("{\"RespCode\":\"S\"}");
        MessagesFragment messages = (MessagesFragment) open(home, R.id.messages);
        // S1, the first student in the login reply, is the one selected right after login.
        assertEquals("S1", take().getRequestUrl().queryParameter("studentid"));

        answer("{\"RespCode\":\"S\"}");
        ((Spinner) home.findViewById(R.id.student_spinner)).setSelection(1);
        // Lets the main looper run what the selection change queued, moving its clock 100 ms
        // ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        HttpUrl url = take().getRequestUrl();
        assertEquals("/school/WebService/GetMessages.php", url.encodedPath());
        assertEquals("S2", url.queryParameter("studentid"));
        // The same fragment instance is still in the container, so the screen is reloaded in
        // place, not replaced.
        assertEquals(messages, home.getSupportFragmentManager().findFragmentById(R.id.fragment_layout));
    }

    @Test
    public void backClosesTheOpenDrawerElseAsksToExit() throws Exception {
        HomeActivity home = logIn(MENU);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // Dialogs shown so far, so the first back press can be checked to add none.
        int dialogs = ShadowDialog.getShownDialogs().size();

        home.onBackPressed();
        for (int frame = 0; frame < 60; frame++) { // the frames that slide the drawer shut; Robolectric draws none
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Each call moves the drawer's slide one step; 60 steps of 16 ms cover about one
            // second.
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first press only shut the drawer: the dialog count is unchanged.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((AlertDialog) exit).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the dismissal queued by the negative button run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        // Cancelling the exit dialog keeps HomeActivity running.
        assertFalse(home.isFinishing());
    }

    @Test
    public void logoutTellsTheServerAndCloses() throws Exception {
        HomeActivity home = logIn(MENU);
        // The logout entry shows a dialog instead of a fragment, so what open() returns is not
        // used.
        open(home, R.id.logout);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());

        // Queued before the positive button so that the logout request finds its reply.
        answer("{\"RespCode\":\"S\"}");
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HttpUrl url = take().getRequestUrl();
        assertEquals("/school/WebService/UserLogOut.php", url.encodedPath());
        assertEquals("parent", url.queryParameter("loginid"));
        // 41 is the login_session_id from the login reply, sent back with the login id.
        assertEquals("41", url.queryParameter("login_session_id"));
        assertTrue(home.isFinishing());
    }
}
