/*
 * Checks the messages and homework screens, which share GetMessages.php and differ only by
 * msg_type, "G" or "H". Each reply row should show its text and date on a background coloured by
 * the row's own msg_type. A refusal should show the server's message and leave the list empty.
 * showList opens a screen, answers its pending request and checks that request, while assertRow
 * inspects one built row.
 */
package in.co.garranex.garranex;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import in.co.garranex.garranex.activities.HomeActivity;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTest {

    /**
     * The reply is queued only after the screen has opened and sent its request.
     */
    private ListAdapter showList(HomeActivity home, int menuId, String msgType, String answer) throws Exception {
        ListView list = open(home, menuId).getView().findViewById(R.id.messages_list);
        rowsArriveOnTheMainThread(list, answer);
        HttpUrl url = take().getRequestUrl();
        assertEquals("/school/WebService/GetMessages.php", url.encodedPath());
        assertEquals(msgType, url.queryParameter("msg_type"));
        assertEquals("S1", url.queryParameter("studentid"));
        assertEquals("2026-27", url.queryParameter("acyr"));
        assertEquals("41", url.queryParameter("login_session_id"));
        // Waits for rows on success or for a toast on refusal, so refusal tests can share this
        // method.
        until(() -> list.getCount() > 0 || ShadowToast.getTextOfLatestToast() != null);
        return list.getAdapter();
    }

    private static void assertRow(HomeActivity home, ListAdapter rows, int i, String text, String date, int colour) {
        // Builds a row with no parent view, just for inspection.
        View row = rows.getView(i, null, null);
        assertEquals(text, ((TextView) row.findViewById(R.id.message)).getText().toString());
        assertEquals(date, ((TextView) row.findViewById(R.id.date)).getText().toString());
        // The row background is a ColorDrawable; its colour is compared with the resource colour
        // resolved against the activity.
        assertEquals(ContextCompat.getColor(home, colour), ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void messagesListTheGeneralOnesColouredByType() throws Exception {
        HomeActivity home = logIn(MENU);
        // The colour comes from each row's type: "General" gives light_green, "Greeting"
        // light_blue.
        ListAdapter rows = showList(home, R.id.messages, "G", "{\"RespCode\":\"S\",\"msg_type\":" + list("General", "Greeting")
                + ",\"msg_txt\":" + list("Sports day on Friday", "Happy holidays") + ",\"msg_date\":" + list("2026-12-01", "2026-12-20") + "}");
        assertEquals(2, rows.getCount());
        assertRow(home, rows, 0, "Sports day on Friday", "2026-12-01", R.color.light_green);
        assertRow(home, rows, 1, "Happy holidays", "2026-12-20", R.color.light_blue);
    }

    @Test
    public void homeWorkListsTheHomeWorkOnes() throws Exception {
        HomeActivity home = logIn(MENU);
        ListAdapter rows = showList(home, R.id.home_work, "H", "{\"RespCode\":\"S\",\"msg_type\":" + list("HomeWork")
                + ",\"msg_txt\":" + list("Maths page 12") + ",\"msg_date\":" + list("2026-12-02") + "}");
        assertEquals(1, rows.getCount());
        // A "HomeWork" row is coloured light_red.
        assertRow(home, rows, 0, "Maths page 12", "2026-12-02", R.color.light_red);
    }

    @Test
    public void aRefusalShowsTheServersMessageAndNoRows() throws Exception {
        HomeActivity home = logIn(MENU);
        ListAdapter rows = showList(home, R.id.messages, "G", "{\"RespCode\":\"F\",\"RespMsg\":\"Session expired\"}");
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());
        // A refusal leaves the adapter with no rows.
        assertEquals(0, rows.getCount());
    }
}
