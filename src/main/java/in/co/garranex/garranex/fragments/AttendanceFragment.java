/*
 * Fetches a student's absence details from a web service and shows the HTML it returns in a
 * WebView. onCreateView inflates the layout and builds a GET URL from connection and login values
 * in the "GlobalConfig" preferences, plus the host activity's student id. It enqueues the request
 * on OkHttp and returns the view without waiting. The callback reads the JSON reply with Jackson
 * on a worker thread and posts each outcome to the UI thread, which either renders the HTML or
 * shows a toast and dismisses the progress dialog shown before the request.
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

public class AttendanceFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a HomeActivity: the cast throws ClassCastException for any other
        // activity, and getStudentId on it supplies the studentid query value.
        final HomeActivity activity = (HomeActivity) getActivity();
        // The ContextThemeWrapper applies ProgDialogStyle to this dialog alone and leaves the
        // activity's own theme unchanged.
        final ProgressDialog progressDialog = new ProgressDialog(new ContextThemeWrapper(activity, R.style.ProgDialogStyle));
        View rootView = inflater.inflate(R.layout.attendance_fragment_layout, container, false);
        final WebView webView = rootView.findViewById(R.id.attendance_web_view);
        // With LOAD_NO_CACHE, resources the rendered page refers to are loaded from the network,
        // not from the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // KitKat (API 19) and later get a hardware layer; older releases use a software layer
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Each getString or getInt below falls back to its literal default when the key is absent,
        // so a URL can be built even before any settings are stored.
        SharedPreferences prefs = activity.getSharedPreferences("GlobalConfig", Context.MODE_PRIVATE);

        // When offline, no request is made and the dialog is never shown; only the toast in the
        // else branch appears.
        if (Utils.isConnected(activity)) {
            progressDialog.show();
            OkHttpClient okHttpClient = new OkHttpClient();
            // addPathSegment encodes its whole argument as one segment, so a stored Path
            // containing a slash becomes %2F rather than extra segments, and each
            // addQueryParameter value is percent-encoded by the builder.
            HttpUrl url = new HttpUrl.Builder()
                    .scheme("http")
                    .host(prefs.getString("HostName", "192.168.0.20"))
                    .port(prefs.getInt("Port", 70))
                    .addPathSegment(prefs.getString("Path", "montessory"))
                    .addPathSegment("WebService")
                    .addPathSegment("AbsentInfo.php")
                    .addQueryParameter("sysusername", "appuser")
                    .addQueryParameter("syspassword", "password")
                    .addQueryParameter("loginid", prefs.getString("UserName", "9999999999"))
                    .addQueryParameter("studentid", activity.getStudentId())
                    .addQueryParameter("acyr", prefs.getString("AcademicYear", ""))
                    .addQueryParameter("login_session_id", prefs.getString("SessionID", ""))
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // enqueue runs the call on an OkHttp worker thread, so both callbacks must post dialog
            // and Toast work through runOnUiThread rather than touching views directly.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // This raises the priority of the worker thread running the callback, and the
                    // change stays on that thread after the callback returns.
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    // Concatenating with "" turns a null exception message into the text "null".
                    Log.e("Test", "" + e.getMessage());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            progressDialog.dismiss();
                            Toast.makeText(activity, "Something went wrong!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        // bytes() loads the whole body into memory first, so the parser reads a
                        // byte array rather than the network stream.
                        JsonParser jp = Utils.createParser(objectMapper, responseBody.bytes());
                        JsonToken current;
                        current = jp.nextToken();
                        // Anything but a top-level JSON object, an empty body included, falls
                        // through to the generic error toast.
                        if (current == JsonToken.START_OBJECT) {
                            // Each pass consumes one name/value pair. The first pass sits on the
                            // opening brace, whose name is null, and only advances. After that,
                            // nextTextValue moves onto the value, and the nextToken at the bottom
                            // moves to the next name. For
                            // {"RespCode":"S","AbsentInfo_HTML":"<p>x</p>"}, one pass reads
                            // RespCode and S, and the next reads AbsentInfo_HTML and renders
                            // <p>x</p>.
                            while (current != JsonToken.END_OBJECT) {
                                String fieldName = jp.getCurrentName();
                                if (fieldName != null) {
                                    // The left operand is evaluated first, so nextTextValue
                                    // advances onto the value for every named field, not only
                                    // RespCode. It returns null for non-string values, and null
                                    // never equals "F".
                                    if ("F".equalsIgnoreCase(jp.nextTextValue()) && fieldName.equalsIgnoreCase("RespCode")) {
                                        // skip ahead to the field holding the error message
                                        while (jp.nextToken() != JsonToken.FIELD_NAME && jp.hasCurrentToken()) {

                                        }
                                        // After the skip, the parser sits on the following field
                                        // name, so this returns that field's string value. For
                                        // {"RespCode":"F","Msg":"Expired"} the toast shows
                                        // Expired; a non-string value gives null, which the toast
                                        // shows as "null".
                                        final String errorMessage = jp.nextTextValue();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                progressDialog.dismiss();
                                                Toast.makeText(activity, "" + errorMessage, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        // Leaving the loop here means later fields are not read
                                        // and the WebView stays empty.
                                        break;
                                    }
                                    if (fieldName.equalsIgnoreCase("AbsentInfo_HTML")) {
                                        // The nextTextValue call in the RespCode test has already
                                        // moved the parser onto this field's value, so
                                        // getValueAsString reads the HTML string directly.
                                        final String html = jp.getValueAsString();

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                // loadData renders the HTML string itself as the
                                                // page, with the MIME type declaring UTF-8 content.
                                                webView.loadData(html, "text/html; charset=utf-8", "UTF-8");
                                                progressDialog.dismiss();
                                            }
                                        });
                                        // Only the first AbsentInfo_HTML field is rendered;
                                        // anything after it is left unparsed.
                                        break;
                                    }
                                }
                                current = jp.nextToken();
                            }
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
                        // The body is closed only after the scan finishes; parsing works on the
                        // byte array already read out of it.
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
