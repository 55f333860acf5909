/*
 * Provides the login screen. On creation it empties the shared student list and menu names, writes
 * the host name and path into "GlobalConfig", and wires a button that opens SettingsActivity. The
 * login button checks both fields and connectivity, shows a blocking progress dialog and sends the
 * credentials to UserLogin.php asynchronously. The response callback streams the JSON with Jackson
 * and collects the result code, academic year, three parallel student lists, menu names and
 * session id. On success it fills Utils.STUDENTS_LIST, starts HomeActivity, finishes itself and
 * stores the login details. Callbacks run off the main thread, so all dialog, toast and activity
 * work is posted through runOnUiThread.
 */
package in.co.garranex.garranex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import in.co.garranex.garranex.R;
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

public class LauncherActivity extends AppCompatActivity {

    private TextInputEditText userName, password;

    private SharedPreferences prefs;

    private ProgressDialog progDialog;

    /**
     * Both are filled while the response is parsed and are saved to prefs only after a successful
     * login.
     */
    private String sessionId, academicYear;

    /**
     * This flag is reset to false at the start of each response and set true only when RespCode is
     * present and is not "F". It decides whether the student list is built and HomeActivity is
     * started.
     */
    private boolean startActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        userName = findViewById(R.id.user_name);
        password = findViewById(R.id.password);

        progDialog = new ProgressDialog(new ContextThemeWrapper(this,
                R.style.ProgDialogStyle));
        // The dialog is indeterminate and not cancelable, so it stays up until one of the response
        // callbacks dismisses it.
        progDialog.setIndeterminate(true);
        progDialog.setCancelable(false);

        // Clearing the list here means students from an earlier login do not remain in the list
        // when the next response adds to it. menuSet stays null until a response supplies
        // Menu_List.
        Utils.STUDENTS_LIST.clear();
        Utils.menuSet = null;

        prefs = getSharedPreferences("GlobalConfig", MODE_PRIVATE);
        // HostName and Path are overwritten every time this screen is created, so values saved for
        // those two keys in SettingsActivity last only until then. Port is not written here, so a
        // saved port is kept.
        prefs.edit().
                putString("HostName", "203.0.113.10").
                putString("Path", "sbrnew").apply();

        findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LauncherActivity.this, SettingsActivity.class));
            }
        });

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked, so a field holding just spaces passes.
                if (userName.getText().length() != 0 && password.getText().length() != 0) {
                    if (Utils.isConnected(LauncherActivity.this)) {
                        progDialog.show();

                        // addQueryParameter percent-encodes each value, so user names or passwords
                        // containing spaces or "&" do not break the query string. The port falls
                        // back to 70 when none has been saved.
                        HttpUrl url = new HttpUrl.Builder().scheme("http")
                                .host(prefs.getString("HostName", "192.168.0.20"))
                                .port(prefs.getInt("Port", 70))
                                .addPathSegment(prefs.getString("Path", "montessory"))
                                .addPathSegment("WebService")
                                .addPathSegment("UserLogin.php")
                                .addQueryParameter("sysusername", "appuser")
                                .addQueryParameter("syspassword", "password")
                                .addQueryParameter("loginid", String.valueOf(userName.getText()))
                                .addQueryParameter("Password", String.valueOf(password.getText()))
                                .build();

                        Request request = new Request.Builder().url(url).build();

                        OkHttpClient client = new OkHttpClient();
                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                Log.e("Test", e.getMessage() + "");

                                // A network failure dismisses the progress dialog and shows a
                                // generic message. Nothing is stored and no lists are changed.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                        progDialog.dismiss();
                                        Toast.makeText(LauncherActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                                startActivity = false;

                                ResponseBody body = response.body();

                                if (body != null) {
                                    ObjectMapper mapper = new ObjectMapper();
                                    // body.bytes reads the whole response into memory before
                                    // parsing begins.
                                    JsonParser parser = Utils.createParser(mapper, body.bytes());
                                    JsonToken token = parser.nextToken();

                                    final ArrayList<String> nameList = new ArrayList<>();
                                    final ArrayList<String> idList = new ArrayList<>();
                                    final ArrayList<String> classList = new ArrayList<>();
                                    // Only a response whose first token starts an object is
                                    // parsed. Anything else, including an empty body where the
                                    // first token is null, gets the generic error toast.
                                    if (token == JsonToken.START_OBJECT) {
                                        // Walk the response object token by token, picking out the known fields.
                                        while (token != JsonToken.END_OBJECT) {
                                            // getCurrentName gives the name of the field the
                                            // parser is at, and each check below reads that
                                            // field's value from the parser.
                                            String fieldname = parser.getCurrentName();
                                            if (fieldname != null) {
                                                if (fieldname.equalsIgnoreCase("RespCode")) {
                                                    // A RespCode of "F" marks a failed login; any other
                                                    // text counts as success.
                                                    if (parser.nextTextValue().equalsIgnoreCase("F")) {
                                                        startActivity = false;

                                                        // The error message is the value of the next field.
                                                        while (parser.nextToken() != JsonToken.FIELD_NAME && parser.hasCurrentToken())
                                                            ;
                                                        final String errMsg = parser.nextTextValue();

                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                                Toast.makeText(LauncherActivity.this, errMsg + "", Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                        break;
                                                    } else {
                                                        startActivity = true;
                                                    }
                                                }

                                                if (fieldname.equalsIgnoreCase("AcademicYear")) {
                                                    academicYear = parser.nextTextValue();
                                                }

                                                if (fieldname.equalsIgnoreCase("Array_StudentID")) {
                                                    // Collects every string value up to the next
                                                    // END_OBJECT token. A nested object such as
                                                    // {"0":"S1","1":"S2"} yields S1 then S2 and stops at
                                                    // that object's end. The other two student fields
                                                    // below are read the same way, and their order sets
                                                    // how the lists pair up.
                                                    while (token != JsonToken.END_OBJECT) {
                                                        if (token == JsonToken.VALUE_STRING) {
                                                            idList.add(parser.getValueAsString());
                                                        }
                                                        token = parser.nextToken();
                                                    }
                                                }

                                                if (fieldname.equalsIgnoreCase("Array_StudentName")) {
                                                    while (token != JsonToken.END_OBJECT) {
                                                        if (token == JsonToken.VALUE_STRING) {
                                                            nameList.add(parser.getValueAsString());
                                                        }
                                                        token = parser.nextToken();
                                                    }
                                                }

                                                if (fieldname.equalsIgnoreCase("Array_ClassName")) {
                                                    while (token != JsonToken.END_OBJECT) {
                                                        if (token == JsonToken.VALUE_STRING) {
                                                            classList.add(parser.getValueAsString());
                                                        }
                                                        token = parser.nextToken();
                                                    }
                                                }

                                                if (fieldname.equalsIgnoreCase("Menu_List")) {
                                                    // The value is split at commas with no trimming, so
                                                    // "Home,Messages,Logout" gives three menu names for
                                                    // HomeActivity's switch.
                                                    Utils.menuSet = parser.getValueAsString().split(",");
                                                }

                                                if (fieldname.equalsIgnoreCase("login_session_id")) {
                                                    // nextIntValue returns the default when the next
                                                    // token is not an integer. So a numeric 4821 is
                                                    // stored as "4821", but a quoted "4821" is stored as
                                                    // "0".
                                                    sessionId = parser.nextIntValue(0) + "";
                                                }
                                            }
                                            token = parser.nextToken();
                                        }

                                        if (startActivity) {
                                            // The three lists are zipped by position. index++
                                            // returns the current index before advancing it, and
                                            // index - 1 reuses that same position for the class.
                                            // So ids [A,B], names [N1,N2] and classes [C1,C2] give
                                            // (A,N1,C1) and (B,N2,C2). The name and class lists
                                            // must be at least as long as idList.
                                            int index = 0;
                                            for (String id : idList) {
                                                Utils.STUDENTS_LIST.add(new Utils.StudentObject(id,
                                                        nameList.get(index++), classList.get(index - 1)));
                                            }

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                                                    startActivity(new Intent(LauncherActivity.this,
                                                            HomeActivity.class));
                                                    LauncherActivity.this.finish();
                                                }
                                            });

                                            // HomeActivity's logout reads UserName and SessionID
                                            // from here. A field that was missing from the
                                            // response leaves its variable null, and
                                            // String.valueOf stores that as the text "null".
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("UserName", String.valueOf(userName.getText()));
                                            editor.putString("SessionID", String.valueOf(sessionId));
                                            editor.putString("AcademicYear", String.valueOf(academicYear));
                                            editor.putString("Password", String.valueOf(password.getText())).apply();
                                        }
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                progDialog.dismiss();
                                                Toast.makeText(LauncherActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    // The body is closed after parsing in both the success and
                                    // error branches.
                                    body.close();
                                }

                                // This runs after every response that finishes parsing, whether
                                // success, an "F" code or a body with no object, so the dialog is
                                // dismissed in each case.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                        progDialog.dismiss();
                                    }
                                });
                            }
                        });
                    } else {
                        // The connectivity check comes after the field check, so empty fields are
                        // reported first and no dialog is shown in either case.
                        Toast.makeText(LauncherActivity.this, "Cannot connect, please check your " +
                                "internet connection!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LauncherActivity.this, "Please enter User Name and Password!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
