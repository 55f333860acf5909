/*
 * Drives the tutorials and gallery screens through the mock server. Tutorials list subject names;
 * tapping a subject opens SubjectsActivity, which fetches that subject's media, and tapping a
 * media row opens MultiMediaActivity. The gallery lists media directly. MEDIA supplies one HTML
 * item and one URL item, to check that MultiMediaActivity loads HTML as data and anything else as
 * a URL. shown waits for a list's rows, and tap follows a row into the activity it starts.
 */
package in.co.garranex.garranex;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import in.co.garranex.garranex.activities.HomeActivity;
import in.co.garranex.garranex.activities.MultiMediaActivity;
import in.co.garranex.garranex.activities.SubjectsActivity;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tutorials and the gallery: lists of media, each item shown by MultiMediaActivity. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppTest {

    /**
     * Type "H" carries an HTML fragment, type "V" a URL. The Java text "\\\\/" becomes `\\/` in
     * the JSON, which decodes to backslash-slash, so the decoded URL still holds "\/" pairs that
     * the test at 569 expects gone.
     */
    private static final String MEDIA = "{\"RespCode\":\"S\",\"media_type\":" + list("H", "V")
            + ",\"media_caption\":" + list("Annual day", "Sports video")
            + ",\"media_URL\":" + list("<p>Annual day</p>", "http:\\\\/\\\\/example.org\\\\/sports.mp4") + "}";

    /**
     * First checks that the rows arrive only through the main thread, then runs the main looper
     * until the list holds exactly rows items.
     */
    private ListView shown(ListView list, String answer, int rows) throws InterruptedException {
        rowsArriveOnTheMainThread(list, answer);
        until(() -> list.getCount() == rows);
        return list;
    }

    /** Taps a row, and returns the activity that the tap starts, as Android would start it. */
    private static <T extends Activity> T tap(Activity from, ListView list, int row, Class<T> opens) {
        // getView builds a fresh row to pass as the clicked view; the position and id are the row
        // index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        // Robolectric records the intent instead of starting it, so the activity is built from it
        // by hand.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(opens.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(opens, intent).setup().get();
    }

    private static String caption(ListView list, int row) {
        // Builds the row's view and reads its R.id.desc text.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.desc)).getText().toString();
    }

    @Test
    public void tutorialsListSubjectsThenTheSubjectsMediaThenShowAnItem() throws Exception {
        HomeActivity home = logIn(MENU);
        ListView subjects = shown(open(home, R.id.tutorials).getView().findViewById(R.id.mm_list),
                "{\"RespCode\":\"S\",\"SubjectName\":" + list("Mathematics", "English") + "}", 2);
        HttpUrl url = take().getRequestUrl();
        // The script name is spelled "Tuturials" exactly as the server path is tested.
        assertEquals("/school/WebService/Get_Tuturials_SubName.php", url.encodedPath());
        assertEquals("S1", url.queryParameter("studentid"));
        assertEquals("English", caption(subjects, 1));

        SubjectsActivity subject = tap(home, subjects, 1, SubjectsActivity.class);
        url = take().getRequestUrl();
        assertEquals("/school/WebService/Get_MultiMedia_Objects_for_Subjects.php", url.encodedPath());
        // The tapped subject's name travels as SubjectName, alongside the student and the academic
        // year.
        assertEquals("English", url.queryParameter("SubjectName"));
        assertEquals("S1", url.queryParameter("studentid"));
        assertEquals("2026-27", url.queryParameter("acyr"));
        assertEquals("Tutorials for- English:", ((TextView) subject.findViewById(R.id.subs_title)).getText().toString());
        // The request was taken before any reply was queued; the mock server holds it until shown
        // queues MEDIA.
        ListView media = shown(subject.findViewById(R.id.subjects_list), MEDIA, 2);
        assertEquals("Sports video", caption(media, 1));

        MultiMediaActivity item = tap(subject, media, 0, MultiMediaActivity.class);
        // Row 0 is type "H", so its HTML is loaded as page data, not as a URL.
        assertEquals("<p>Annual day</p>", shadowOf((WebView) item.findViewById(R.id.mm_web_view)).getLastLoadData().data);
    }

    @Test
    public void galleryListsItemsAndShowsHtmlAsHtmlAndAnythingElseAsAUrl() throws Exception {
        HomeActivity home = logIn(MENU);
        ListView gallery = shown(open(home, R.id.gallery).getView().findViewById(R.id.mm_list), MEDIA, 2);
        HttpUrl url = take().getRequestUrl();
        assertEquals("/school/WebService/Get_MultiMedia_Objects.php", url.encodedPath());
        // The gallery asks for menu_requested "P" and media_type "G".
        assertEquals("P", url.queryParameter("menu_requested"));
        assertEquals("G", url.queryParameter("media_type"));
        assertEquals("S1", url.queryParameter("studentid"));
        assertEquals("Annual day", caption(gallery, 0));

        WebView html = tap(home, gallery, 0, MultiMediaActivity.class).findViewById(R.id.mm_web_view);
        assertEquals("<p>Annual day</p>", shadowOf(html).getLastLoadData().data);
        WebView page = tap(home, gallery, 1, MultiMediaActivity.class).findViewById(R.id.mm_web_view);
        // Row 1 is type "V", so its value is loaded as a URL, with the "\/" pairs turned back into
        // "/".
        assertEquals("http://example.org/sports.mp4", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void anErrorPageGivesAMessageAndClosesTheProgressDialog() throws Exception {
        HomeActivity home = logIn(MENU);
        answerErrorPage();
        open(home, R.id.gallery);
        take();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
        // After an error page the progress dialog must be closed, not just the toast shown.
        assertTrue(progressDialogClosed());
    }
}
