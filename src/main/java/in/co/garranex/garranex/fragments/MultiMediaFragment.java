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
import android.widget.ListView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import in.co.garranex.garranex.R;
import in.co.garranex.garranex.activities.HomeActivity;
import in.co.garranex.garranex.activities.MultiMediaActivity;
import in.co.garranex.garranex.adapters.MMAdapter;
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

/**
 * Lists multimedia items from the web service. Tapping an item opens MultiMediaActivity with that
 * item's type and URL.
 */
public class MultiMediaFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Kept as a field because onItemClick still needs it after onCreateView has returned.
     */
    private HomeActivity mActivity;
    /**
     * This list backs the adapter and is only changed on the UI thread. It is a field, so it
     * outlives a recreated view of the same fragment.
     */
    private final ArrayList<Utils.MMObject> DATA_LIST = new ArrayList<>();
    private MMAdapter adapter;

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
        // onCreateView can run again for the same instance. Emptying the list first keeps earlier
        // items from being added twice.
        DATA_LIST.clear();
        mActivity = (HomeActivity) getActivity();
        final ProgressDialog PROG_DIAL = new ProgressDialog(new ContextThemeWrapper(mActivity, R.style.ProgDialogStyle));
        View ROOT_VIEW = inflater.inflate(R.layout.multi_media_fragment_layout, container, false);
        ListView LIST_VIEW = ROOT_VIEW.findViewById(R.id.mm_list);

        adapter = new MMAdapter(mActivity, DATA_LIST);
        LIST_VIEW.setAdapter(adapter);
        LIST_VIEW.setOnItemClickListener(this);

        final SharedPreferences PREFS = mActivity.getSharedPreferences("GlobalConfig", Context.MODE_PRIVATE);

        if (Utils.isConnected(mActivity)) {
            PROG_DIAL.show();
            OkHttpClient CLIENT = new OkHttpClient();
            // Keys missing from "GlobalConfig" fall back to these defaults. host() and port()
            // throw IllegalArgumentException on an invalid host or port. "Path" is one segment, so
            // a slash inside it is percent-encoded.
            HttpUrl URL = new HttpUrl.Builder()
                    .scheme("http")
                    .host(PREFS.getString("HostName", "192.168.0.20"))
                    .port(PREFS.getInt("Port", 70))
                    .addPathSegment(PREFS.getString("Path", "montessory"))
                    .addPathSegment("WebService")
                    .addPathSegment("Get_MultiMedia_Objects.php")
                    .addQueryParameter("sysusername", "appuser")
                    .addQueryParameter("syspassword", "YOUR_SYS_PASSWORD")
                    .addQueryParameter("loginid", PREFS.getString("UserName", "9999999999"))
                    .addQueryParameter("studentid", mActivity.getStudentId())
                    .addQueryParameter("acyr", PREFS.getString("AcademicYear", ""))
                    .addQueryParameter("login_session_id", PREFS.getString("SessionID", ""))
                    .addQueryParameter("menu_requested", "P")
                    .addQueryParameter("media_type", "G")
                    .build();
            Request REQUEST = new Request.Builder().url(URL).build();
            // The callbacks run on an OkHttp worker thread, so the dialog, Toasts and DATA_LIST
            // are only touched through runOnUiThread.
            CLIENT.newCall(REQUEST).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    // getMessage() can be null. Appending "" logs "null" instead of passing a null
                    // message to Log.
                    Log.e("Test", e.getMessage() + "");
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            PROG_DIAL.dismiss();
                            Toast.makeText(mActivity, "Something went wrong!", Toast.LENGTH_SHORT).show();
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
                        // The three lists are filled in parallel, and the same index in each
                        // describes one item.
                        ArrayList<String> MSG_LIST = new ArrayList<>();
                        ArrayList<String> TYPE_LIST = new ArrayList<>();
                        ArrayList<String> URL_LIST = new ArrayList<>();
                        if (token == JsonToken.START_OBJECT) {
                            String currentName;
                            while (token != JsonToken.END_OBJECT) {
                                currentName = PARSER.getCurrentName();
                                if (currentName != null) {
                                    if (currentName.equalsIgnoreCase("RespCode")) {
                                        if (PARSER.nextTextValue().equalsIgnoreCase("F")) {
                                            while (PARSER.nextToken() != JsonToken.FIELD_NAME && PARSER.hasCurrentToken()) ;
                                            // The loop above stopped on the next field name. The
                                            // value of that field becomes the error text.
                                            final String ERR_MSG = PARSER.nextTextValue();
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                    PROG_DIAL.dismiss();
                                                    Toast.makeText(mActivity, ERR_MSG + "", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            break;
                                        }
                                    }
                                    if (currentName.equalsIgnoreCase("media_type")) {
                                        // Collects every string token up to the next END_OBJECT,
                                        // so the value is read as an object of strings in order.
                                        // For example, {"0":"A","1":"B"} adds "A" and then "B".
                                        while (token != JsonToken.END_OBJECT) {
                                            if (token == JsonToken.VALUE_STRING) {
                                                TYPE_LIST.add(PARSER.getValueAsString());
                                            }
                                            token = PARSER.nextToken();
                                        }
                                    }
                                    if (currentName.equalsIgnoreCase("media_caption")) {
                                        while (token != JsonToken.END_OBJECT) {
                                            if (token == JsonToken.VALUE_STRING) {
                                                MSG_LIST.add(PARSER.getValueAsString());
                                            }
                                            token = PARSER.nextToken();
                                        }
                                    }
                                    if (currentName.equalsIgnoreCase("media_URL")) {
                                        while (token != JsonToken.END_OBJECT) {
                                            if (token == JsonToken.VALUE_STRING) {
                                                // The parser has already decoded JSON escapes, so
                                                // this removes backslashes left in the text itself.
                                                // For example, a\b becomes ab.
                                                URL_LIST.add(PARSER.getValueAsString().replace("\\", ""));
                                            }
                                            token = PARSER.nextToken();
                                        }
                                    }
                                }
                                // After an inner loop, token is the END_OBJECT of that field's
                                // value. This advance moves past it, so the outer loop reads the
                                // next field.
                                token = PARSER.nextToken();
                            }
                            // This runs after the loop whether the loop ended normally or through
                            // the error break. Empty lists add no items.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                    int i = 0;
                                    // TYPE_LIST sets the item count. MSG_LIST and URL_LIST need at
                                    // least as many entries, or get() throws
                                    // IndexOutOfBoundsException. Caption and URL both read index i
                                    // before it is incremented.
                                    for (String TYPE : TYPE_LIST)
                                        DATA_LIST.add(new Utils.MMObject(TYPE, MSG_LIST.get(i), URL_LIST.get(i++)));
                                    adapter.notifyDataSetChanged();
                                    PROG_DIAL.dismiss();
                                }
                            });
                        } else
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                    PROG_DIAL.dismiss();
                                    Toast.makeText(mActivity, "Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        BODY.close();
                    }
                }
            });
        } else
            Toast.makeText(mActivity, "Cannot connect, please check your internet connection!", Toast.LENGTH_SHORT).show();

        return ROOT_VIEW;
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param adapterView The AdapterView where the click happened.
     * @param view        The view within the AdapterView that was clicked (this
     *                    will be a view provided by the adapter)
     * @param position    The position of the view in the adapter.
     * @param id          The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // DATA_LIST is the list given to the adapter, so position is used directly as an index
        // into it.
        Utils.MMObject OBJ = DATA_LIST.get(position);
        Intent MM_INTENT = new Intent(mActivity, MultiMediaActivity.class);
        // The item reaches MultiMediaActivity only through these two extras, "type" and "url".
        MM_INTENT.putExtra("type", OBJ.TYPE);
        MM_INTENT.putExtra("url", OBJ.URL);
        startActivity(MM_INTENT);
    }
}
