/*
 * Lists the tutorial subjects available to the selected student and opens the subject screen for
 * the row tapped. On view creation it clears the list and binds it to an ArrayAdapter. If a
 * connection exists, it then requests the subject names from the server, using the GlobalConfig
 * preferences and the HomeActivity's student id. The background callback gathers the names into a
 * separate list and hands them to the UI thread, which appends them to the adapter's backing list
 * and refreshes it. Item clicks read the same backing list by position, so its order decides what
 * each row opens.
 */
package in.co.garranex.garranex.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import in.co.garranex.garranex.R;
import in.co.garranex.garranex.activities.HomeActivity;
import in.co.garranex.garranex.activities.SubjectsActivity;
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

import static com.fasterxml.jackson.core.JsonToken.END_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_STRING;

/**
 * This is a {@link Fragment} class which creates the View for holding
 * menu list showing 'Tutorials' list for subjects
 *
 */

public class TutorialsFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Backing list shared by the adapter and onItemClick. It is changed only on the UI thread, by
     * the clear in onCreateView and by the addAll in the posted result runnable.
     */
    private final ArrayList<String> dataList = new ArrayList<>();
    /**
     * Recreated with each view; the result runnable notifies it after changing dataList.
     */
    private ArrayAdapter<String> adapter;
    /**
     * Set in onCreateView and used by the network callbacks and onItemClick, so both rely on the
     * view having been created first.
     */
    private HomeActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The list is a field that outlives the view, so without this clear a recreated view would
        // append the fetched subjects a second time.
        dataList.clear();
        mActivity = (HomeActivity) getActivity();
        final ProgressDialog progDial = new ProgressDialog(
                new ContextThemeWrapper(mActivity, R.style.ProgDialogStyle));

        View rootView = inflater.inflate(R.layout.multi_media_fragment_layout,
                container, false);

        ListView listView = rootView.findViewById(R.id.mm_list);

        // Each row uses mm_list_item with its text in the desc view. The adapter reads dataList
        // itself, so additions show once notifyDataSetChanged is called.
        adapter = new ArrayAdapter<>(mActivity, R.layout.mm_list_item, R.id.desc, dataList);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        SharedPreferences prefs = mActivity.getSharedPreferences(
                "GlobalConfig", Context.MODE_PRIVATE);

        // Without a connection only the toast is shown, and the list stays empty.
        if (Utils.isConnected(mActivity)) {
            progDial.show();
            //perform the remote server access when internet is present
            OkHttpClient client = new OkHttpClient();
            // Same address layout as the other screens. studentid and acyr select whose subjects
            // are listed and for which stored academic year.
            HttpUrl url = new HttpUrl.Builder()
                    .scheme("http")
                    .host(prefs.getString("HostName", "192.168.0.20"))
                    .port(prefs.getInt("Port", 70))
                    .addPathSegment(prefs.getString("Path", "montessory"))
                    .addPathSegment("WebService")
                    .addPathSegment("Get_Tuturials_SubName.php")
                    .addQueryParameter("sysusername", "appuser")
                    .addQueryParameter("syspassword", "password")
                    .addQueryParameter("loginid", prefs.getString("UserName", "9999999999"))
                    .addQueryParameter("studentid", mActivity.getStudentId())
                    .addQueryParameter("login_session_id", prefs.getString("SessionID", ""))
                    .addQueryParameter("acyr", prefs.getString("AcademicYear", ""))
                    .build();

            Request request = new Request.Builder().url(url).build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    Log.e("Test", "" + e.getMessage());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            progDial.dismiss();
                            Toast.makeText(mActivity, "Something went wrong!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        ObjectMapper mapper = new ObjectMapper();
                        JsonParser jp = Utils.createParser(mapper, responseBody.bytes());
                        JsonToken jsonToken = jp.nextToken();
                        if (jsonToken != START_OBJECT) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                    progDial.dismiss();
                                    Toast.makeText(mActivity, "Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // Names are gathered here off the UI thread and reach dataList only
                            // inside the posted runnable, so the adapter's data is never changed
                            // on the background thread.
                            final ArrayList<String> subjects = new ArrayList<>();
                            while (jsonToken != END_OBJECT) {
                                String jsonFieldName = jp.getCurrentName();
                                if (jsonFieldName != null) {
                                    // A RespCode of F shows the message that follows and stops the
                                    // walk; any other code is ignored and scanning goes on to
                                    // later fields.
                                    if (jsonFieldName.equalsIgnoreCase("RespCode")) {
                                        String fieldValue = jp.nextTextValue();
                                        if (fieldValue.equalsIgnoreCase("F")) {
                                            // skip ahead to the message field
                                            while (jp.nextToken() != FIELD_NAME && jp.hasCurrentToken()) {
                                            }
                                            final String errMsg = jp.nextTextValue();
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                    progDial.dismiss();
                                                    Toast.makeText(mActivity, "" + errMsg, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            break;
                                        }
                                    } else if (jsonFieldName.equalsIgnoreCase("SubjectName")) {
                                        // From the SubjectName field on, every string value token
                                        // is collected until the next END_OBJECT token. A value
                                        // such as ["Maths","Science"] therefore yields two rows in
                                        // that order, and string values of any later fields before
                                        // the closing brace are collected too.
                                        while (jsonToken != END_OBJECT) {
                                            if (jsonToken == VALUE_STRING) {
                                                subjects.add(jp.getValueAsString());
                                            }
                                            jsonToken = jp.nextToken();
                                        }
                                    }
                                }
                                jsonToken = jp.nextToken();
                            }
                            // Posted after the walk whatever it found. After a failure break,
                            // subjects is empty and the list is left as it was.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                    dataList.addAll(subjects);
                                    adapter.notifyDataSetChanged();
                                    progDial.dismiss();
                                }
                            });
                        }
                        responseBody.close();
                    }
                }
            });
        } else {
            Toast.makeText(mActivity, "Cannot connect, please check your internet connection!", Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }

    /**
     * Position i indexes dataList, which is the adapter's own list. The tapped subject name goes
     * to SubjectsActivity under the subject extra, together with the student id under studId.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(mActivity, SubjectsActivity.class);
        intent.putExtra("subject", dataList.get(i));
        intent.putExtra("studId", mActivity.getStudentId());
        startActivity(intent);
    }
}
