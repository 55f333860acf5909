/*
 * Fetches a list of messages requested with msg_type H and shows them in a ListView through
 * MessagesAdapter. onCreateView resets the fragment's message list, binds a new adapter to it and
 * enqueues a GET request built from the "GlobalConfig" preferences and the host activity's student
 * id. The worker-thread callback gathers three parallel string lists (types, texts and dates) from
 * the JSON reply. A UI-thread runnable then zips them into MessageObject entries, notifies the
 * adapter and dismisses the progress dialog.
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

public class HomeWorkFragment extends Fragment {
    /**
     * This list is a field, so it outlives each view created by onCreateView. It is changed only
     * inside UI-thread code: the clear below and the posted runnable.
     */
    private final ArrayList<Utils.MessageObject> messagesList = new ArrayList<>();
    /**
     * The adapter is replaced each time the view is created and is notified after the runnable
     * fills messagesList.
     */
    private MessagesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clearing first stops a recreated view from showing the previous load's messages
        // alongside the new ones.
        messagesList.clear();
        final HomeActivity activity = (HomeActivity) getActivity();
        final ProgressDialog progressDialog = new ProgressDialog(new ContextThemeWrapper(activity, R.style.ProgDialogStyle));
        View rootView = inflater.inflate(R.layout.messages_fragment_layout, container, false);
        ListView listView = rootView.findViewById(R.id.messages_list);
        // The new adapter is built over messagesList, which the response runnable later fills.
        adapter = new MessagesAdapter(activity, messagesList);
        listView.setAdapter(adapter);
        SharedPreferences prefs = activity.getSharedPreferences("GlobalConfig", Context.MODE_PRIVATE);

        // When offline, no request is sent and the dialog is never shown; only the toast appears.
        if (Utils.isConnected(activity)) {
            progressDialog.show();
            OkHttpClient okHttpClient = new OkHttpClient();
            // msg_type is sent as the fixed value H. addPathSegment encodes a slash in the stored
            // Path as %2F, and query values are percent-encoded by the builder.
            HttpUrl url = new HttpUrl.Builder()
                    .scheme("http")
                    .host(prefs.getString("HostName", "192.168.0.20"))
                    .port(prefs.getInt("Port", 70))
                    .addPathSegment(prefs.getString("Path", "montessory"))
                    .addPathSegment("WebService")
                    .addPathSegment("GetMessages.php")
                    .addQueryParameter("sysusername", "appuser")
                    .addQueryParameter("syspassword", "password")
                    .addQueryParameter("loginid", prefs.getString("UserName", "9999999999"))
                    .addQueryParameter("studentid", activity.getStudentId())
                    .addQueryParameter("acyr", prefs.getString("AcademicYear", ""))
                    .addQueryParameter("login_session_id", prefs.getString("SessionID", ""))
                    .addQueryParameter("msg_type", "H")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // The callbacks run on an OkHttp worker thread, which is why list and view updates are
            // posted with runOnUiThread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // The priority change applies to the worker thread running this callback and
                    // stays set on it.
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    // A null exception message is logged as the text "null" because of the ""
                    // prefix.
                    Log.e("Test", "" + e.getMessage());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            Toast.makeText(activity, "Something went wrong!", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        // The whole body is copied into memory before parsing, so the parser reads
                        // bytes rather than the network stream.
                        JsonParser jp = Utils.createParser(objectMapper, responseBody.bytes());
                        JsonToken current;
                        current = jp.nextToken();
                        // The three lists are filled in document order and matched by index later,
                        // so entry i of each belongs to the same message.
                        ArrayList<String> msgText = new ArrayList<>();
                        ArrayList<String> msgType = new ArrayList<>();
                        ArrayList<String> msgDates = new ArrayList<>();
                        // Anything but a top-level object, including an empty body, gets the
                        // generic error toast and no list update.
                        if (current == JsonToken.START_OBJECT) {
                            // The opening brace has a null name and is skipped. Names other than
                            // RespCode are not advanced past by nextTextValue, so the bottom
                            // nextToken, or an inner loop, moves past their values.
                            while (current != JsonToken.END_OBJECT) {
                                String fieldName = jp.getCurrentName();
                                if (fieldName != null) {
                                    // The name is tested first, so nextTextValue is called only
                                    // for RespCode; for every other name the parser stays on the
                                    // FIELD_NAME token for the branches below.
                                    if (fieldName.equalsIgnoreCase("RespCode") && jp.nextTextValue().equalsIgnoreCase("F")) {
                                        // skip ahead to the field holding the error message
                                        while (jp.nextToken() != JsonToken.FIELD_NAME && jp.hasCurrentToken()) {

                                        }
                                        // The skip loop stops on the next field name, so this
                                        // reads that field's string; a non-string value gives
                                        // null, shown as "null" in the toast.
                                        final String errorMessage = jp.nextTextValue();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                progressDialog.dismiss();
                                                Toast.makeText(activity, "" + errorMessage, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        // The break leaves the scan, but the list-filling runnable
                                        // below is still posted afterward.
                                        break;
                                    } else {
                                        if (fieldName.equalsIgnoreCase("msg_type")) {
                                            // current still holds the FIELD_NAME token, and the
                                            // loop adds every string value until the first closing
                                            // brace. With "msg_type":{"1":"H","2":"H"} it adds H
                                            // twice and stops on that object's brace, then the
                                            // bottom nextToken reaches the next field.
                                            while (current != JsonToken.END_OBJECT) {
                                                if (current == JsonToken.VALUE_STRING) {
                                                    msgType.add(jp.getValueAsString());
                                                }
                                                current = jp.nextToken();
                                            }
                                        }

                                        // Texts are gathered like types, every string value up to
                                        // the first closing brace after the name, so their order
                                        // must match msg_type.
                                        if (fieldName.equalsIgnoreCase("msg_txt")) {
                                            while (current != JsonToken.END_OBJECT) {
                                                if (current == JsonToken.VALUE_STRING) {
                                                    msgText.add(jp.getValueAsString());
                                                }
                                                current = jp.nextToken();
                                            }
                                        }

                                        // Dates are collected the same way, matched to types and
                                        // texts by position.
                                        if (fieldName.equalsIgnoreCase("msg_date")) {
                                            while (current != JsonToken.END_OBJECT) {
                                                if (current == JsonToken.VALUE_STRING) {
                                                    msgDates.add(jp.getValueAsString());
                                                }
                                                current = jp.nextToken();
                                            }
                                        }
                                    }
                                }
                                // After an inner loop, this moves from the nested object's closing
                                // brace to the next field name. Otherwise it moves from a value to
                                // the next name.
                                current = jp.nextToken();
                            }
                            // This runnable is posted however the loop ends, including after a
                            // RespCode error break. In that case it adds only the messages
                            // gathered before that field.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                    // Entries are zipped by position. For types [H,H], texts [a,b]
                                    // and dates [d1,d2], the result is (H,a,d1) and (H,b,d2).
                                    // msgText and msgDates need at least as many entries as
                                    // msgType, or get throws IndexOutOfBoundsException. Extra
                                    // texts or dates are ignored.
                                    int index = 0;
                                    for (String type : msgType) {
                                        messagesList.add(new Utils.MessageObject(type, msgText.get(index), msgDates.get(index)));
                                        index++;
                                    }
                                    // The ListView shows the appended entries only after this
                                    // notification.
                                    adapter.notifyDataSetChanged();
                                    progressDialog.dismiss();
                                }
                            });
                        }
                        else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                    progressDialog.dismiss();
                                    Toast.makeText(activity, "Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        // The body is closed once parsing and posting are done; the parser read
                        // the byte array already taken from it.
                        responseBody.close();
                    }
                }
            });
        }
        else {
            Toast.makeText(activity, "Cannot connect, please check your internet connection!", Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }
}
