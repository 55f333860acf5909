/*
 * Lists messages for the current student. On view creation it clears the message list, binds it to
 * a MessagesAdapter and, when online, requests GetMessages.php with msg_type "G" through OkHttp
 * while a progress dialog is shown. The callback parses the JSON reply on a worker thread into
 * three parallel lists of types, texts and dates. It then posts a Runnable to the UI thread that
 * zips them by index into Utils.MessageObject entries and refreshes the adapter. A "RespCode" of
 * "F" instead shows the next field's text as a toast.
 */
package in.co.garranex.garranex.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import in.co.garranex.garranex.R;
import in.co.garranex.garranex.activities.HomeActivity;
import in.co.garranex.garranex.adapters.MessagesAdapter;
import in.co.garranex.garranex.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MessagesFragment extends Fragment {
    /**
     * Kept as a field so that the UI-thread Runnable can call notifyDataSetChanged after filling
     * MESSAGES_LIST.
     */
    private MessagesAdapter adapter;
    /**
     * List bound to the adapter; in this code it is appended to only inside the UI-thread
     * Runnable, right before notifyDataSetChanged, and cleared in onCreateView.
     */
    private final ArrayList<Utils.MessageObject> MESSAGES_LIST = new ArrayList<>();

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * onCreate(Bundle) and onActivityCreated(Bundle).
     *
     * <p>If you return a View from here, you will later be called in
     * onDestroyView() when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list belongs to the fragment and outlives its view, so without this clear a second
        // onCreateView on the same instance would append every message again.
        MESSAGES_LIST.clear();
        final HomeActivity ACTIVITY = (HomeActivity) getActivity();
        final ProgressDialog PROG_DIAL = new ProgressDialog(new ContextThemeWrapper(ACTIVITY, R.style.ProgDialogStyle));
        View ROOT_VIEW = inflater.inflate(R.layout.messages_fragment_layout, container, false);
        ListView LIST_VIEW = ROOT_VIEW.findViewById(R.id.messages_list);

        adapter = new MessagesAdapter(ACTIVITY, MESSAGES_LIST);
        LIST_VIEW.setAdapter(adapter);

        // Host, port, base path, login id, academic year and session id are read from here, with
        // the given defaults for missing keys.
        final SharedPreferences PREFS = ACTIVITY.getSharedPreferences("GlobalConfig", Context.MODE_PRIVATE);

        // When offline, only a toast is shown and the list stays empty.
        if (Utils.isConnected(ACTIVITY)) {
            PROG_DIAL.show();
            OkHttpClient CLIENT = new OkHttpClient();
            HttpUrl URL = new HttpUrl.Builder()
                    .scheme("http")
                    .host(PREFS.getString("HostName", "192.168.0.20"))
                    .port(PREFS.getInt("Port", 70))
                    .addPathSegment(PREFS.getString("Path", "montessory"))
                    .addPathSegment("WebService")
                    .addPathSegment("GetMessages.php")
                    .addQueryParameter("sysusername", "appuser")
                    .addQueryParameter("syspassword", "YOUR_SYS_PASSWORD")
                    .addQueryParameter("loginid", PREFS.getString("UserName", "9999999999"))
                    .addQueryParameter("studentid", ACTIVITY.getStudentId())
                    .addQueryParameter("acyr", PREFS.getString("AcademicYear", ""))
                    .addQueryParameter("login_session_id", PREFS.getString("SessionID", ""))
                    .addQueryParameter("msg_type", "G")
                    .build();
            Request REQUEST = new Request.Builder().url(URL).build();
            // The callbacks run on an OkHttp worker thread, so list, adapter, dialog and toast
            // work is posted with runOnUiThread.
            CLIENT.newCall(REQUEST).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    // The + "" makes a null exception message get logged as the text "null".
                    Log.e("Test", e.getMessage() + "");
                    ACTIVITY.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            Toast.makeText(ACTIVITY, "Something went wrong!", Toast.LENGTH_SHORT).show();
                            PROG_DIAL.dismiss();
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    ResponseBody BODY = response.body();
                    if (BODY != null) {
                        ObjectMapper MAPPER = new ObjectMapper();
                        JsonParser PARSER = Utils.createParser(MAPPER, BODY.bytes());
                        JsonToken token = PARSER.nextToken();
                        // Filled in document order; entry i of each list belongs to the same
                        // message.
                        ArrayList<String> TEXT_LIST = new ArrayList<>();
                        ArrayList<String> TYPE_LIST = new ArrayList<>();
                        ArrayList<String> DATE_LIST = new ArrayList<>();
                        // A top-level value other than an object, including an empty body, goes to
                        // the generic error toast below.
                        if (token == JsonToken.START_OBJECT) {
                            String currentName;
                            while (token != JsonToken.END_OBJECT) {
                                currentName = PARSER.getCurrentName();
                                if (currentName != null) {
                                    // nextTextValue moves onto RespCode's value; any value other
                                    // than "F" lets parsing continue to the message fields.
                                    if (currentName.equalsIgnoreCase("RespCode")) {
                                        if (PARSER.nextTextValue().equalsIgnoreCase("F")) {
                                            while (PARSER.nextToken() != JsonToken.FIELD_NAME && PARSER.hasCurrentToken()) ;
                                            // Skips to the next field name and reads its value as
                                            // the error text, so {"RespCode":"F","X":"No
                                            // messages"} toasts "No messages".
                                            final String ERR_MSG = PARSER.nextTextValue();
                                            ACTIVITY.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                    PROG_DIAL.dismiss();
                                                    Toast.makeText(ACTIVITY, ERR_MSG + "", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            // Leaves the outer loop; the Runnable after the loop
                                            // still runs and adds entries only for values
                                            // collected before this point.
                                            break;
                                        }
                                    }
                                    // Each of these three fields is read as a nested object: the
                                    // inner loop collects every string value up to the nested
                                    // closing brace, so "msg_type":{"0":"G","1":"G"} adds "G"
                                    // twice and leaves token on that brace for the outer
                                    // nextToken.
                                    if (currentName.equalsIgnoreCase("msg_type")) {
                                        while (token != JsonToken.END_OBJECT) {
                                            if (token == JsonToken.VALUE_STRING) {
                                                TYPE_LIST.add(PARSER.getValueAsString());
                                            }
                                            token = PARSER.nextToken();
                                        }
                                    }
                                    // Message texts are collected the same way into TEXT_LIST, in
                                    // the same order as the types.
                                    if (currentName.equalsIgnoreCase("msg_txt")) {
                                        while (token != JsonToken.END_OBJECT) {
                                            if (token == JsonToken.VALUE_STRING) {
                                                TEXT_LIST.add(PARSER.getValueAsString());
                                            }
                                            token = PARSER.nextToken();
                                        }
                                    }
                                    // Dates are kept as the server's strings; no parsing or
                                    // formatting happens here.
                                    if (currentName.equalsIgnoreCase("msg_date")) {
                                        while (token != JsonToken.END_OBJECT) {
                                            if (token == JsonToken.VALUE_STRING) {
                                                DATE_LIST.add(PARSER.getValueAsString());
                                            }
                                            token = PARSER.nextToken();
                                        }
                                    }
                                }
                                // Moves on to the next top-level field; the outer loop stops at
                                // the next END_OBJECT it reaches at this level.
                                token = PARSER.nextToken();
                            }
                            // Posted after the loop ends, whether normally or by the RespCode
                            // break, so it also runs after an error toast; on success it is what
                            // dismisses the dialog.
                            ACTIVITY.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                    // TYPE_LIST sets the number of rows; TEXT_LIST and DATE_LIST
                                    // need at least as many entries, or get(i) throws
                                    // IndexOutOfBoundsException.
                                    int i = 0;
                                    for (String TYPE : TYPE_LIST)
                                        MESSAGES_LIST.add(new Utils.MessageObject(TYPE, TEXT_LIST.get(i), DATE_LIST.get(i++)));
                                    // Tells the ListView to redraw from the now-filled shared
                                    // list.
                                    adapter.notifyDataSetChanged();
                                    PROG_DIAL.dismiss();
                                }
                            });
                        } else
                            ACTIVITY.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                    PROG_DIAL.dismiss();
                                    Toast.makeText(ACTIVITY, "Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        // Releases the response body once the UI update for either branch has been
                        // posted.
                        BODY.close();
                    }
                }
            });
        } else
            Toast.makeText(ACTIVITY, "Cannot connect, please check your internet connection!", Toast.LENGTH_SHORT).show();

        // Returns the list view while it is still empty; rows appear when the posted Runnable
        // fills the list.
        return ROOT_VIEW;
    }
}
