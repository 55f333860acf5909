/*
 * Opens each of the four info screens from the drawer and checks the GET request it sends: script
 * path, student, academic year and session. The HTML field of a success reply should be loaded
 * into that screen's WebView. A refusal or an error page should give a toast and load nothing.
 * show drives one screen through to its outcome, and showsHtml builds a one-field reply for it and
 * checks the loaded data.
 */
package in.co.garranex.garranex;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import in.co.garranex.garranex.activities.HomeActivity;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Absent, fees, payment and academic info: the server's HTML, shown in a WebView. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest extends AppTest {

    /**
     * Serves success and failure alike: it returns once the WebView has data or any toast has
     * appeared.
     */
    private WebView show(int menuId, int webViewId, String script, String year, String answer) throws Exception {
        HomeActivity home = logIn(MENU);
        answer(answer);
        WebView web = open(home, menuId).getView().findViewById(webViewId);
        HttpUrl url = take().getRequestUrl();
        assertEquals("/school/WebService/" + script, url.encodedPath());
        assertEquals("S1", url.queryParameter("studentid"));
        // A null year means the request must carry no acyr parameter, since HttpUrl returns null
        // for a missing one.
        assertEquals(year, url.queryParameter("acyr"));
        assertEquals("41", url.queryParameter("login_session_id"));
        // The reply is handled after the request, so until runs the main looper until one outcome
        // is visible.
        until(() -> shadowOf(web).getLastLoadData() != null || ShadowToast.getTextOfLatestToast() != null);
        return web;
    }

    private void showsHtml(int menuId, int webViewId, String script, String year, String field) throws Exception {
        // The page text is the field name, and it holds no double quotes, so it can sit unescaped
        // in the JSON; for "FeesInfo_HTML" it is "<table><tr><td>FeesInfo_HTML</td></tr></table>".
        String html = "<table><tr><td>" + field + "</td></tr></table>";
        WebView web = show(menuId, webViewId, script, year, "{\"RespCode\":\"S\",\"" + field + "\":\"" + html + "\"}");
        assertEquals(html, shadowOf(web).getLastLoadData().data);
    }

    @Test
    public void absentInfo() throws Exception {
        showsHtml(R.id.attendance, R.id.attendance_web_view, "AbsentInfo.php", "2026-27", "AbsentInfo_HTML");
    }

    @Test
    public void feesInfo() throws Exception {
        // The fees request is expected to carry no academic year at all.
        showsHtml(R.id.fees, R.id.fees_web_view, "FeesInfo.php", null, "FeesInfo_HTML");
    }

    @Test
    public void paymentInfo() throws Exception {
        showsHtml(R.id.payment_info, R.id.payment_web_view, "PaymentInfo.php", "2026-27", "PaymentInfo_HTML");
    }

    @Test
    public void academicInfo() throws Exception {
        showsHtml(R.id.marks_card, R.id.marks_card_web_view, "Get_MarksCards.php", "2026-27", "MarksCard_HTML");
    }

    @Test
    public void aRefusalShowsTheServersMessageInsteadOfAPage() throws Exception {
        WebView web = show(R.id.attendance, R.id.attendance_web_view, "AbsentInfo.php", "2026-27",
                "{\"RespCode\":\"F\",\"RespMsg\":\"No such student\"}");
        // RespCode "F" makes RespMsg the toast text.
        assertEquals("No such student", ShadowToast.getTextOfLatestToast());
        // On a refusal, nothing was ever loaded into the WebView.
        assertNull(shadowOf(web).getLastLoadData());
    }

    @Test
    public void anErrorPageGivesAMessageAndClosesTheProgressDialog() throws Exception {
        HomeActivity home = logIn(MENU);
        answerErrorPage();
        WebView web = open(home, R.id.attendance).getView().findViewById(R.id.attendance_web_view);
        take();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        // A 500 reply whose body is HTML rather than JSON gives the generic message.
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
        assertTrue(progressDialogClosed());
        assertNull(shadowOf(web).getLastLoadData());
    }
}
