/*
 * Fetches the selected student's payment information from the server as ready-made HTML and shows
 * it in a WebView as soon as the view is created. The request is sent only when Utils.isConnected
 * reports a connection; otherwise a toast is shown and the WebView stays empty. Server address and
 * login values come from the GlobalConfig preferences, and the student id comes from the hosting
 * HomeActivity. The JSON reply is scanned for either a failure code with its message or a
 * PaymentInfo_HTML field, and the result is posted to the UI thread, which also dismisses the
 * progress dialog.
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

import static com.fasterxml.jackson.core.JsonToken.END_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;

/**
 * This is a {@link Fragment} class which creates the View for showing
 * payment information of student
 *
 */

public class PaymentFragment extends Fragment {
    /**
     * Runs the request on every view creation. Together with the no-cache setting, this means
     * returning to this screen fetches the page again instead of reusing an earlier result.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the host to be a HomeActivity, whose getStudentId supplies the
        // studentid parameter.
        final HomeActivity activity = (HomeActivity) getActivity();

        final ProgressDialog progDialog = new ProgressDialog(
                new ContextThemeWrapper(activity, R.style.ProgDialogStyle));

        View rootView = inflater.inflate(R.layout.payment_fragment_layout, container, false);

        final WebView webView = rootView.findViewById(R.id.payment_web_view);
        WebSettings webSettings = webView.getSettings();
        //never use the cache, always load from the network
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Selects hardware layer rendering from API 19 (KitKat) on, and software rendering on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        final SharedPreferences prefs = activity.getSharedPreferences(
                "GlobalConfig", Context.MODE_PRIVATE);

        // Without a connection no request is made and the dialog is never shown, so nothing needs
        // dismissing on that path.
        if (Utils.isConnected(activity)) {
            progDialog.show();
            //perform the remote server access when internet is present
            OkHttpClient client = new OkHttpClient();
            // Same address layout as the other screens, with PaymentInfo.php as the last segment.
            // studentid selects whose payments are returned, and acyr passes the stored academic
            // year, which is empty if none is saved.
            HttpUrl url = new HttpUrl.Builder()
                    .scheme("http")
                    .host(prefs.getString("HostName", "192.168.0.20"))
                    .port(prefs.getInt("Port", 70))
                    .addPathSegment(prefs.getString("Path", "montessory"))
                    .addPathSegment("WebService")
                    .addPathSegment("PaymentInfo.php")
                    .addQueryParameter("sysusername", "appuser")
                    .addQueryParameter("syspassword", "password")
                    .addQueryParameter("loginid", prefs.getString("UserName", "9999999999"))
                    .addQueryParameter("studentid", activity.getStudentId())
                    .addQueryParameter("acyr", prefs.getString("AcademicYear", ""))
                    .addQueryParameter("login_session_id", prefs.getString("SessionID", ""))
                    .build();

            Request request = new Request.Builder().url(url).build();

            // OkHttp calls back on a background thread, so the WebView, dialog and toasts are only
            // touched inside runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    Log.e("Test", "" + e.getMessage());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            Toast.makeText(activity, "Something went wrong!", Toast.LENGTH_SHORT).show();
                            progDialog.dismiss();
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        ObjectMapper mapper = new ObjectMapper();
                        // The whole body is buffered into bytes before parsing, so the parser
                        // works on an in-memory copy.
                        JsonParser jp = Utils.createParser(mapper, responseBody.bytes());
                        JsonToken jsonToken = jp.nextToken();
                        if (jsonToken != START_OBJECT) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                    progDialog.dismiss();
                                    Toast.makeText(activity, "Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // Each pass reads the value after a field name with nextTextValue,
                            // which leaves the parser on that value. A failure needs both the
                            // field name RespCode and the value F, while a PaymentInfo_HTML field
                            // is used wherever it appears. For
                            // {"RespCode":"S","PaymentInfo_HTML":"<table>..."} the first field
                            // matches neither branch, the walk moves on, and the second field's
                            // string is loaded.
                            while (jsonToken != END_OBJECT) {
                                String jsonFieldName = jp.getCurrentName();
                                if (jsonFieldName != null) {
                                    String fieldValue = jp.nextTextValue();
                                    if ("F".equalsIgnoreCase(fieldValue) && jsonFieldName.equalsIgnoreCase("RespCode")) {
                                        // skip ahead to the message field
                                        while (jp.nextToken() != FIELD_NAME && jp.hasCurrentToken()) {
                                        }
                                        final String errMsg = jp.nextTextValue();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                progDialog.dismiss();
                                                Toast.makeText(activity, "" + errMsg, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        break;
                                    } else if (jsonFieldName.equalsIgnoreCase("PaymentInfo_HTML")) {
                                        // nextTextValue has already moved the parser onto the
                                        // value, so getValueAsString returns the HTML text rather
                                        // than the field name; a non-string value gives null.
                                        final String html = jp.getValueAsString();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                // Renders the string directly as HTML, declared as
                                                // UTF-8.
                                                webView.loadData(html, "text/html; charset=utf-8", "UTF-8");
                                                progDialog.dismiss();
                                            }
                                        });
                                        break;
                                    }
                                }
                                jsonToken = jp.nextToken();
                            }
                        }
                        // Closes the body once parsing ends; it is skipped when response.body()
                        // returned null.
                        responseBody.close();
                    }
                }
            });
        } else {
            Toast.makeText(activity, "Cannot connect, please check your internet connection!", Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }
}
