/*
 * Drives the change-password form. Each local check shows its own message, as a field error or a
 * toast, and sends nothing. A valid submit sends the new password with the login id and session.
 * On the server's reply the form shows the server's message and is cleared, and the new password
 * becomes the one the next current-password check accepts. An error page should close the progress
 * dialog.
 */
package in.co.garranex.garranex;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import in.co.garranex.garranex.activities.HomeActivity;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest extends AppTest {

    /**
     * Sets all three fields on every call, so each submit replaces whatever the previous one left.
     */
    private static void submit(View form, String current, String fresh, String again) {
        ((TextView) form.findViewById(R.id.curr_password)).setText(current);
        ((TextView) form.findViewById(R.id.new_password)).setText(fresh);
        ((TextView) form.findViewById(R.id.re_new_password)).setText(again);
        form.findViewById(R.id.submit_btn).performClick();
    }

    private static String error(View form, int layoutId) {
        CharSequence error = ((TextInputLayout) form.findViewById(layoutId)).getError();
        // getError is null when the layout shows no error.
        return error == null ? null : error.toString();
    }

    @Test
    public void eachCheckGivesItsMessageAndSendsNothing() throws Exception {
        HomeActivity home = logIn(MENU);
        View form = open(home, R.id.password_change).getView();

        submit(form, "", "new1", "new1");
        assertEquals("Please enter the current password!", error(form, R.id.curr_password_layout));
        // "wrong" fails against the login password "secret" with no request sent, and the earlier
        // field error is cleared.
        submit(form, "wrong", "new1", "new1");
        assertNull(error(form, R.id.curr_password_layout));
        assertEquals("Entered current password is incorrect!", ShadowToast.getTextOfLatestToast());
        submit(form, "secret", "", "new1");
        assertEquals("Please enter the new password!", error(form, R.id.new_password_layout));
        submit(form, "secret", "new1", "");
        assertEquals("Please re-enter the new password!", error(form, R.id.re_new_password_layout));
        // Both new fields are filled but differ, which gives a toast, not a field error.
        submit(form, "secret", "new1", "new2");
        assertEquals("Entered new passwords do not match!", ShadowToast.getTextOfLatestToast());

        // Only the login reached the server; none of the five submits did.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void theServersAnswerShowsTheFormIsClearedAndTheNewPasswordIsTheCurrentOne() throws Exception {
        HomeActivity home = logIn(MENU);
        View form = open(home, R.id.password_change).getView();
        answer("{\"RespCode\":\"S\",\"RespMsg\":\"Password changed\"}");
        submit(form, "secret", "new1", "new1");

        HttpUrl url = take().getRequestUrl();
        assertEquals("/school/WebService/UserChangePWD.php", url.encodedPath());
        // The new password goes as "password" in lower case.
        assertEquals("new1", url.queryParameter("password"));
        assertEquals("parent", url.queryParameter("loginid"));
        assertEquals("41", url.queryParameter("login_session_id"));
        until(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((TextView) form.findViewById(R.id.new_password)).getText().toString());
        // After the server's answer, the new and current password fields are both emptied.
        assertEquals("", ((TextView) form.findViewById(R.id.curr_password)).getText().toString());

        answer("{\"RespCode\":\"S\",\"RespMsg\":\"Password changed again\"}");
        // "new1" now passes as the current password, so the local check uses the changed one.
        submit(form, "new1", "new2", "new2");
        assertEquals("new2", take().getRequestUrl().queryParameter("password"));
    }

    @Test
    public void anErrorPageClosesTheProgressDialog() throws Exception {
        HomeActivity home = logIn(MENU);
        View form = open(home, R.id.password_change).getView();
        answerErrorPage();
        submit(form, "secret", "new1", "new1");
        take();
        // Only the dialog is checked; no particular toast text is expected here.
        until(AppTest::progressDialogClosed);
    }
}
