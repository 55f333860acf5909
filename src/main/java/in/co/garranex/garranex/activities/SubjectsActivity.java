/*
 * Shows the multimedia tutorials for one student and subject. onCreate reads the student id and
 * subject from the launching intent, builds a request URL from values in the GlobalConfig shared
 * preferences, and fetches the list asynchronously with OkHttp. The response callback runs on a
 * background thread and streams the JSON with Jackson into three parallel lists of types, captions
 * and URLs. It then hands them to the UI thread, which turns them into MMObject rows in the list
 * shared with MMAdapter. The progress dialog shown before the request is dismissed by the failure,
 * error and success paths, and tapping a row opens MultiMediaActivity with that row's type and
 * URL.
 */
package in.co.garranex.garranex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import in.co.garranex.garranex.R;
import in.co.garranex.garranex.adapters.MMAdapter;
import in.co.garranex.garranex.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SubjectsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{

    /**
     * Backing list for the ListView. The same instance is handed to MMAdapter, so rows appear only
     * after this list changes and notifyDataSetChanged is called. It is modified only inside
     * runnables posted with runOnUiThread.
     */
    private final ArrayList<Utils.MMObject> DATA_LIST=new ArrayList<>();
    private MMAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjects);
        // Declared final because the OkHttp callback and the runnables it posts dismiss it from
        // inside anonymous classes.
        final ProgressDialog PROG_DIAL=new ProgressDialog(new ContextThemeWrapper(this,R.style.ProgDialogStyle));
        ListView LIST_VIEW=findViewById(R.id.subjects_list);

        adapter=new MMAdapter(this,DATA_LIST);
        LIST_VIEW.setAdapter(adapter);
        LIST_VIEW.setOnItemClickListener(this);

        // With no extras at all, both values stay empty strings. If extras exist but a key is
        // absent, Bundle.getString yields null instead.
        String studId="";
        String subject="";
        Bundle EXTRAS=getIntent().getExtras();
        if(EXTRAS!=null){
            studId=EXTRAS.getString("studId");
            subject=EXTRAS.getString("subject");
        }

        ((TextView)findViewById(R.id.subs_title)).setText("Tutorials for- "+subject+":");

        // Connection settings and the logged-in user's session values come from this private
        // preference file. Each read below supplies a fallback that is used when the key has not
        // been saved.
        final SharedPreferences PREFS=getSharedPreferences("GlobalConfig",MODE_PRIVATE);

        // Without a connection no request is made, the dialog is never shown, and the list stays
        // empty.
        if(Utils.isConnected(this)){
            PROG_DIAL.show();
            OkHttpClient CLIENT=new OkHttpClient();
            // Path segments are the configured path, a fixed WebService directory and the script
            // name. addPathSegment encodes each segment, so a configured path containing a slash
            // is encoded rather than split. The query carries the login id, student id, session
            // id, subject name and academic year.
            HttpUrl URL=
                    new HttpUrl.Builder().
                            scheme("http").host(PREFS.getString("HostName","192.168.0.20")).
                            port(PREFS.getInt("Port",70)).
                            addPathSegment(PREFS.getString("Path","montessory")).
                            addPathSegment("WebService").
                            addPathSegment("Get_MultiMedia_Objects_for_Subjects.php").
                            addQueryParameter("sysusername","appuser").
                            addQueryParameter("syspassword","password").
                            addQueryParameter("loginid",PREFS.getString("UserName","9999999999")).
                            addQueryParameter("studentid",studId).
                            addQueryParameter("login_session_id",PREFS.getString("SessionID","")).
                            addQueryParameter("SubjectName",subject).
                            addQueryParameter("acyr",PREFS.getString("AcademicYear","")).
                            build();

            Request REQUEST=new Request.Builder().url(URL).build();
            // enqueue runs the call on an OkHttp worker thread, so both callbacks below post all
            // view work through runOnUiThread.
            CLIENT.newCall(REQUEST).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    Log.e("Test",""+e.getMessage());
                    SubjectsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            PROG_DIAL.dismiss();
                            Toast.makeText(SubjectsActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    ResponseBody BODY=response.body();
                    if (BODY != null) {
                        ObjectMapper MAPPER=new ObjectMapper();
                        // The whole body is read into memory with bytes() before parsing starts.
                        JsonParser PARSER=Utils.createParser(MAPPER, BODY.bytes());
                        JsonToken token=PARSER.nextToken();

                        final ArrayList<String> MSG_LIST=new ArrayList<>();
                        final ArrayList<String> TYPE_LIST=new ArrayList<>();
                        final ArrayList<String> URL_LIST=new ArrayList<>();
                        // A top-level JSON object is required. An array or an empty body, where
                        // nextToken returns null, goes to the else branch.
                        if(token==JsonToken.START_OBJECT){
                            // getCurrentName is non-null both on a field-name token and on the
                            // value token that follows it, so the checks below can fire on either
                            // one.
                            while (token!=JsonToken.END_OBJECT){
                                String CURRENT_NAME=PARSER.getCurrentName();
                                if(CURRENT_NAME!=null){
                                    // nextTextValue moves the parser onto the value, so a RespCode
                                    // other than F is consumed here and the loop carries on. For
                                    // F, the message is the value of the next field name found,
                                    // whatever it is called; e.g. {"RespCode":"F","msg":"X"} shows
                                    // the toast X.
                                    if(CURRENT_NAME.equalsIgnoreCase("RespCode") && PARSER.nextTextValue().equalsIgnoreCase("F")){
                                        // skip to the next field, whose value is the error message
                                        while (PARSER.nextToken()!=JsonToken.FIELD_NAME && PARSER.hasCurrentToken());
                                        final String ERR_MSG=PARSER.nextTextValue();
                                        SubjectsActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                PROG_DIAL.dismiss();
                                                Toast.makeText(SubjectsActivity.this, ""+ERR_MSG, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        // Leaves the outer loop. The list-building runnable below
                                        // still runs, adds whatever was collected before the error
                                        // field, and dismisses the dialog again.
                                        break;
                                    }

                                    // Collects every string value from here up to the next
                                    // END_OBJECT token, so a field whose value is a flat object of
                                    // strings is read whole. For example, {"0":"video","1":"pdf"}
                                    // gives [video, pdf]. The caption and URL blocks below work
                                    // the same way.
                                    if(CURRENT_NAME.equalsIgnoreCase("media_type")){
                                        while (token!=JsonToken.END_OBJECT){
                                            if(token==JsonToken.VALUE_STRING)
                                                TYPE_LIST.add(PARSER.getValueAsString());
                                            token=PARSER.nextToken();
                                        }
                                    }
                                    if(CURRENT_NAME.equalsIgnoreCase("media_caption")){
                                        while (token!=JsonToken.END_OBJECT){
                                            if(token==JsonToken.VALUE_STRING)
                                                MSG_LIST.add(PARSER.getValueAsString());
                                            token=PARSER.nextToken();
                                        }
                                    }
                                    // Every backslash is also removed from each URL, so a decoded
                                    // value such as a\/b becomes a/b.
                                    if(CURRENT_NAME.equalsIgnoreCase("media_URL")){
                                        while (token!=JsonToken.END_OBJECT){
                                            if(token==JsonToken.VALUE_STRING)
                                                URL_LIST.add(PARSER.getValueAsString().replace("\\",""));
                                            token=PARSER.nextToken();
                                        }
                                    }
                                }
                                token=PARSER.nextToken();
                            }

                            // Rows are paired by index, and the type list drives the count. The
                            // caption and URL lists must be at least as long; e.g. three types
                            // need indices 0 to 2 in both other lists, or get throws.
                            SubjectsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                    int i=0;
                                    for (String TYPE : TYPE_LIST) {
                                        DATA_LIST.add(new Utils.MMObject(TYPE, MSG_LIST.get(i), URL_LIST.get(i)));
                                        i++;
                                    }
                                    // Signals that the shared list grew so the ListView redraws
                                    // its rows.
                                    adapter.notifyDataSetChanged();
                                    PROG_DIAL.dismiss();
                                }
                            });
                        }
                        else{
                            SubjectsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                    PROG_DIAL.dismiss();
                                    Toast.makeText(SubjectsActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        // Closing the body releases the underlying connection.
                        BODY.close();
                    }
                }
            });
        }
        else
            Toast.makeText(this, "Cannot connect, please check your internet connection!", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The click position indexes DATA_LIST directly; this matches because the adapter renders
        // that same list in order. Only the type and URL are passed on, not the caption.
        Utils.MMObject OBJ=DATA_LIST.get(i);
        Intent MM_INTENT=new Intent(this, MultiMediaActivity.class);
        MM_INTENT.putExtra("type",OBJ.TYPE);
        MM_INTENT.putExtra("url",OBJ.URL);
        startActivity(MM_INTENT);
    }
}
