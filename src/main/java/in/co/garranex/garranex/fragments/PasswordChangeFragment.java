/*
 * Shows a three-field password change form and, on submit, validates the input locally before
 * asking the server to set the new password. The click listener checks the fields in a fixed
 * order, compares the current password with the copy saved in the GlobalConfig preferences, and
 * stops at the first problem. A valid form goes out as a GET request whose host, port, path,
 * session id and login id all come from the same preferences. The asynchronous reply is parsed as
 * a JSON object, and a success code saves the new password back to the preferences and clears the
 * form, so the next change is checked against it.
 */
package in.co.garranex.garranex.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * This is a {@link Fragment} class which creates the View for showing password
 * change form to appuser
 *
 */

public class PasswordChangeFragment extends Fragment {
    /**
     * Inflates the form and wires the submit button; nothing is sent until the button is pressed.
     * Every reference the listener and callbacks need is captured as a final local so the
     * anonymous classes can use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.password_change_fragment_layout, container, false);

        // The cast requires the host to be a HomeActivity; any other host throws
        // ClassCastException here.
        final HomeActivity activity = (HomeActivity) getActivity();

        // The same preferences file the payment and tutorials screens read, holding the stored
        // password, the server location and the session values used below.
        final SharedPreferences prefs = activity.getSharedPreferences("GlobalConfig",
                Context.MODE_PRIVATE);

        final TextInputEditText enterPass = rootView.findViewById(R.id.curr_password);

        final TextInputLayout enterPassLayout = rootView.findViewById(R.id.curr_password_layout);

        final TextInputEditText newPass = rootView.findViewById(R.id.new_password);

        final TextInputLayout newLayout = rootView.findViewById(R.id.new_password_layout);

        final TextInputEditText reEnterPass = rootView.findViewById(R.id.re_new_password);

        final TextInputLayout reEnterPassLayout = rootView.findViewById(R.id.re_new_password_layout);

        // Built once per view and shared by the listener and both callbacks. It is indeterminate
        // because the request reports no progress, and not cancelable so the back key cannot hide
        // it while a request is pending.
        final ProgressDialog progDialog = new ProgressDialog(new ContextThemeWrapper(activity, R.style.ProgDialogStyle));
        progDialog.setIndeterminate(true);
        progDialog.setCancelable(false);

        rootView.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears errors left by an earlier submit so that only the problem found this time
                // is shown.
                enterPassLayout.setError(null);
                reEnterPassLayout.setError(null);
                newLayout.setError(null);

                Editable enterEdit = enterPass.getText();
                final Editable newEdit = newPass.getText();
                Editable reEnterEdit = reEnterPass.getText();

                // Checks run in this order and only the first failure is reported: empty current
                // password, current password not equal to the stored "Password" value, empty new
                // password, empty confirmation, mismatch, then no connection. For example, a wrong
                // current password together with an empty new password yields only the
                // incorrect-password toast.
                if (enterEdit.length() == 0) {
                    enterPassLayout.setError("Please enter the current password!");
                } else if (!enterEdit.toString().equals(prefs.getString("Password", ""))) {
                    Toast.makeText(activity, "Entered current password is incorrect!", Toast.LENGTH_SHORT).show();
                } else if (newEdit.length() == 0) {
                    newLayout.setError("Please enter the new password!");
                } else if (reEnterEdit.length() == 0) {
                    reEnterPassLayout.setError("Please re-enter the new password!");
                } else if (!newEdit.toString().equals(reEnterEdit.toString())) {
                    Toast.makeText(activity, "Entered new passwords do not match!", Toast.LENGTH_SHORT).show();
                } else if (!Utils.isConnected(activity)) {
                    Toast.makeText(activity, "Cannot connect, please check your internet connection!", Toast.LENGTH_SHORT).show();
                } else {
                    // Shown before the request is queued; the outcome paths below are what dismiss
                    // it.
                    progDialog.show();
                    OkHttpClient client = new OkHttpClient();
                    // Every part of the address except the fixed WebService and UserChangePWD.php
                    // segments comes from preferences, so with Path set to school the request path
                    // is /school/WebService/UserChangePWD.php. The builder percent-encodes query
                    // values, so a new password containing spaces or & reaches the server intact.
                    HttpUrl url = new HttpUrl.Builder()
                            .scheme("http")
                            .host(prefs.getString("HostName", "192.168.0.20"))
                            .port(prefs.getInt("Port", 70))
                            .addPathSegment(prefs.getString("Path", "montessory"))
                            .addPathSegment("WebService")
                            .addPathSegment("UserChangePWD.php")
                            .addQueryParameter("sysusername", "appuser")
                            .addQueryParameter("syspassword", "password")
                            .addQueryParameter("login_session_id", prefs.getString("SessionID", ""))
                            .addQueryParameter("loginid", prefs.getString("UserName", "9999999999"))
                            .addQueryParameter("password", newEdit.toString())
                            .build();

                    Request request = new Request.Builder().url(url).build();

                    // enqueue returns at once and OkHttp delivers the result on one of its
                    // background threads, which is why toasts and view changes below are posted
                    // back with runOnUiThread.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            // Raises the priority of the OkHttp thread that delivers this
                            // callback.
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            Log.e("Test", "" + e.getMessage());
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                    progDialog.dismiss();
                                    Toast.makeText(activity, "Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            // The body is read whole into a byte array and scanned token by token;
                            // a reply that does not begin with a JSON object only logs an error.
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                ObjectMapper mapper = new ObjectMapper();
                                JsonParser jp = Utils.createParser(mapper, responseBody.bytes());
                                JsonToken jsonToken = jp.nextToken();
                                if (jsonToken != START_OBJECT) {
                                    progDialog.dismiss();
                                    Log.e("Test", "Something went wrong!");
                                } else {
                                    // The opening brace has no current name, so the first pass
                                    // only advances. On each field name, nextTextValue moves to
                                    // the value and returns its text, or null when the value is
                                    // not a string. Any field whose value is F or S in either case
                                    // ends the walk, whatever the field is called; other fields
                                    // are passed over by the nextToken at the bottom. For
                                    // {"RespCode":"S","Msg":"Done"} the first field matches S and
                                    // the toast shows Done.
                                    while (jsonToken != END_OBJECT) {
                                        String jsonFieldName = jp.getCurrentName();
                                        if (jsonFieldName != null) {
                                            String fieldValue = jp.nextTextValue();
                                            if ("F".equalsIgnoreCase(fieldValue)) {
                                                // skip ahead to the message field
                                                while (jp.nextToken() != FIELD_NAME && jp.hasCurrentToken()) {
                                                }
                                                // Reads the value after the field name found by the
                                                // skip loop; if that value is not a string, the
                                                // concatenation below makes the toast show the text
                                                // null.
                                                final String errorMsg = jp.nextTextValue();
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                        progDialog.dismiss();
                                                        Toast.makeText(activity, "" + errorMsg, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                                // Leaves the walk so that no later field is examined
                                                // once a result has been handled.
                                                break;
                                            } else if ("S".equalsIgnoreCase(fieldValue)) {
                                                // skip ahead to the message field
                                                while (jp.nextToken() != FIELD_NAME && jp.hasCurrentToken()) {
                                                }
                                                final String msg = jp.nextTextValue();
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                                                        // Saving the new password keeps the local
                                                        // current-password check above in step with the
                                                        // server for the next change. This runnable does not
                                                        // dismiss the dialog; the dismiss at the end of
                                                        // onResponse covers this path.
                                                        prefs.edit().putString("Password", newEdit.toString()).apply();
                                                        enterPass.setText("");
                                                        reEnterPass.setText("");
                                                        newPass.setText("");
                                                    }
                                                });
                                                break;
                                            }
                                        }
                                        jsonToken = jp.nextToken();
                                    }
                                }
                            }
                            // Reached after every parse outcome, including a null body and the
                            // success case.
                            progDialog.dismiss();
                        }
                    });
                }
            }
        });
        return rootView;
    }
}
