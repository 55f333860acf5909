/*
 * Shows a student's marks card as HTML in a WebView. When the view is created, it reads server and
 * login settings from the "GlobalConfig" preferences and builds a GET request to
 * Get_MarksCards.php. It sends the request asynchronously with OkHttp while a progress dialog is
 * shown. The response callback walks the JSON object token by token: a "RespCode" of "F" shows the
 * following field's text as a toast, and a "MarksCard_HTML" field is loaded into the WebView.
 * Dialog and toast calls made from the network callbacks are posted back to the activity's UI
 * thread.
 */
package in.co.garranex.garranex.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import in.co.garranex.garranex.R;
import in.co.garranex.garranex.activities.HomeActivity;
import in.co.garranex.garranex.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MarksCardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a HomeActivity, or this cast throws ClassCastException; it supplies
        // getStudentId() and runOnUiThread, and these final locals are captured by the anonymous
        // callbacks below.
        final HomeActivity ACTIVITY = (HomeActivity) getActivity();
        // The dialog is themed by wrapping the activity in a ContextThemeWrapper with
        // R.style.ProgDialogStyle rather than using the activity's own theme.
        final ProgressDialog PROG_DIAL = new ProgressDialog(new ContextThemeWrapper(ACTIVITY, R.style.ProgDialogStyle));
        View ROOT_VIEW = inflater.inflate(R.layout.marks_card_fragment_layout, container, false);
        final WebView WEB_VIEW = ROOT_VIEW.findViewById(R.id.marks_card_web_view);

        // Tells the WebView not to use its cache and to load resources from the network.
        WEB_VIEW.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // KITKAT is API 19: from that version on the WebView draws on a hardware layer, and on
        // older versions on a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WEB_VIEW.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            WEB_VIEW.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Every request parameter except the fixed ones comes from this private preferences file;
        // the defaults given to getString and getInt apply when a key is absent, so a missing
        // academic year or session id is sent as an empty string.
        final SharedPreferences PREFS = ACTIVITY.getSharedPreferences("GlobalConfig", Context.MODE_PRIVATE);

        // When offline, no request is made and no dialog is shown; only the toast appears and the
        // WebView stays empty.
        if (Utils.isConnected(ACTIVITY)) {
            PROG_DIAL.show();
            OkHttpClient CLIENT = new OkHttpClient();
            HttpUrl URL = new HttpUrl.Builder()
                    .scheme("http")
                    .host(PREFS.getString("HostName", "192.168.0.20"))
                    .port(PREFS.getInt("Port", 70))
                    .addPathSegment(PREFS.getString("Path", "montessory"))
                    .addPathSegment("WebService")
                    .addPathSegment("Get_MarksCards.php")
                    .addQueryParameter("sysusername", "appuser")
                    .addQueryParameter("syspassword", "YOUR_SYS_PASSWORD")
                    .addQueryParameter("loginid", PREFS.getString("UserName", "9999999999"))
                    .addQueryParameter("studentid", ACTIVITY.getStudentId())
                    .addQueryParameter("acyr", PREFS.getString("AcademicYear", ""))
                    .addQueryParameter("login_session_id", PREFS.getString("SessionID", ""))
                    .build();
            Request REQUEST = new Request.Builder().url(URL).build();
            // enqueue returns at once and runs the callbacks on an OkHttp worker thread, which is
            // why every dialog and toast call inside them is wrapped in runOnUiThread.
            CLIENT.newCall(REQUEST).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // Raises the priority of the worker thread running this callback; the same
                    // call at the start of each posted Runnable acts on the UI thread instead.
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    Log.e("Test", e.getMessage() + "");
                    ACTIVITY.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            PROG_DIAL.dismiss();
                            Toast.makeText(ACTIVITY, "Something went wrong!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    ResponseBody BODY = response.body();
                    if (BODY != null) {
                        ObjectMapper MAPPER = new ObjectMapper();
                        // bytes() reads the whole body into memory before the parser is built, so
                        // the network stream is fully consumed at this point.
                        JsonParser PARSER = Utils.createParser(MAPPER, BODY.bytes());
                        JsonToken token = PARSER.nextToken();
                        // Only a top-level JSON object is parsed; any other first token, including
                        // null for an empty body, leads to the generic error toast.
                        if (token == JsonToken.START_OBJECT) {
                            String currentName;
                            while (token != JsonToken.END_OBJECT) {
                                // On the opening brace there is no name, so this is null on the
                                // first pass; afterwards it is the name of the field the parser is
                                // on.
                                currentName = PARSER.getCurrentName();
                                if (currentName != null) {
                                    // Each named field's value is consumed here; "F" marks an error response
                                    if ("F".equalsIgnoreCase(PARSER.nextTextValue()) && currentName.equalsIgnoreCase("RespCode")) {
                                        while (PARSER.nextToken() != JsonToken.FIELD_NAME && PARSER.hasCurrentToken()) ;
                                        // After skipping to the next field name, nextTextValue
                                        // returns that field's value, so
                                        // {"RespCode":"F","X":"Session expired"} toasts "Session
                                        // expired"; a non-string value gives null, which the + ""
                                        // turns into the text "null".
                                        final String ERR_MSG = PARSER.nextTextValue();
                                        ACTIVITY.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                PROG_DIAL.dismiss();
                                                Toast.makeText(ACTIVITY, ERR_MSG + "", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        break;
                                    }
                                    // The nextTextValue call in the check above has already moved
                                    // the parser onto this field's value, so getValueAsString
                                    // reads the HTML itself;
                                    // {"RespCode":"S","MarksCard_HTML":"<p>A</p>"} loads that
                                    // paragraph.
                                    if (currentName.equalsIgnoreCase("MarksCard_HTML")) {
                                        final String html = PARSER.getValueAsString();
                                        ACTIVITY.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                // The HTML is passed as a string with an explicit
                                                // UTF-8 MIME type and encoding, and the dialog is
                                                // dismissed only after the load has been started.
                                                WEB_VIEW.loadData(html, "text/html; charset=utf-8", "UTF-8");
                                                PROG_DIAL.dismiss();
                                            }
                                        });
                                        break;
                                    }
                                }
                                // Advances to the next field name; the loop ends at the first
                                // END_OBJECT token it meets, so the reply is read as a flat
                                // object.
                                token = PARSER.nextToken();
                            }
                        } else
                            ACTIVITY.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                    PROG_DIAL.dismiss();
                                    Toast.makeText(ACTIVITY, "Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        // Releases the response body after either branch has posted its UI update.
                        BODY.close();
                    }
                }
            });
        } else
            Toast.makeText(ACTIVITY, "Cannot connect, please check your internet connection!", Toast.LENGTH_SHORT).show();

        // The view is returned at once; the WebView content arrives later from the response
        // callback.
        return ROOT_VIEW;
    }
}
