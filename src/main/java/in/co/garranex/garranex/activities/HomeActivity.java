/*
 * Runs the signed-in screen, which has a toolbar, a navigation drawer, a student spinner and one
 * fragment container. The drawer's entries are built at start-up from the names in Utils.menuSet,
 * and the spinner is filled from Utils.STUDENTS_LIST, so both must be set before this activity
 * starts; LauncherActivity fills them just before it starts this screen. Picking a drawer entry
 * replaces the fragment in the container and records it in frag. Picking a student detaches and
 * reattaches that same fragment, and fragments read the chosen student back through getStudentId.
 * The back key and the logout entry share one exit dialog, whose Yes button sends a logout request
 * and then finishes the activity.
 */
package in.co.garranex.garranex.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import in.co.garranex.garranex.R;
import in.co.garranex.garranex.adapters.StudentsAdapter;
import in.co.garranex.garranex.fragments.AttendanceFragment;
import in.co.garranex.garranex.fragments.FeesFragment;
import in.co.garranex.garranex.fragments.HomeFragment;
import in.co.garranex.garranex.fragments.HomeWorkFragment;
import in.co.garranex.garranex.fragments.MarksCardFragment;
import in.co.garranex.garranex.fragments.MessagesFragment;
import in.co.garranex.garranex.fragments.MultiMediaFragment;
import in.co.garranex.garranex.fragments.PasswordChangeFragment;
import in.co.garranex.garranex.fragments.PaymentFragment;
import in.co.garranex.garranex.fragments.TutorialsFragment;
import in.co.garranex.garranex.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The selected item is a Utils.StudentObject, and its STUDENT_ID is what getStudentId hands to
     * the fragments.
     */
    private Spinner studentSpinner;

    private FragmentManager fragManager;
    /**
     * Holds whichever fragment is in the container, so that the spinner listener reloads the one
     * on screen and not a new instance.
     */
    private Fragment frag = null;

    private DrawerLayout drawer;

    /**
     * Built once in onCreate and reused by both onBackPressed and the logout drawer entry.
     */
    private AlertDialog exitDialog;

    /**
     * This is the same "GlobalConfig" file that the login and settings screens write. The logout
     * call reads the host, port, path, user name and session id from it.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        fragManager = getSupportFragmentManager();

        prefs = getSharedPreferences("GlobalConfig", MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.toolbar_home);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer. syncState makes the icon match
        // whether the drawer is currently open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navView = findViewById(R.id.nav_view);
        Menu menu = navView.getMenu();
        // An entry is added only for each name in menuSet that matches a case label exactly, and
        // in the array's order, since a string switch is case-sensitive and unmatched names are
        // skipped. For example, " Messages" with a leading space gets no entry. Each entry's id
        // must match a case in onNavigationItemSelected, or tapping it only closes the drawer.
        for (String menuName : Utils.menuSet) {
            switch (menuName) {
                case "Home":
                    menu.add(0, R.id.home, 0, "HOME").
                            setIcon(R.drawable.ic_home_white_24dp);
                    break;
                case "Messages":
                    menu.add(0, R.id.messages, 0, "MESSAGES").
                            setIcon(R.drawable.ic_speaker_notes_white_24dp);
                    break;
                case "HomeWork":
                    menu.add(0, R.id.home_work, 0, "HOME WORK").
                            setIcon(R.drawable.ic_speaker_notes_white_24dp);
                    break;
                case "AbesentInfo":
                    menu.add(0, R.id.attendance, 0, "ABSENT INFO").
                            setIcon(R.drawable.ic_info_white_24dp);
                    break;
                case "FeesInfo":
                    menu.add(0, R.id.fees, 0, "FEES INFO").
                            setIcon(R.drawable.ic_info_white_24dp);
                    break;
                case "PaymentInfo":
                    menu.add(0, R.id.payment_info, 0, "PAYMENT INFO").
                            setIcon(R.drawable.ic_info_white_24dp);
                    break;
                case "AcademicInfo":
                    menu.add(0, R.id.marks_card, 0, "ACADEMIC INFO").
                            setIcon(R.drawable.ic_info_white_24dp);
                    break;
                case "Tuturials":
                    menu.add(0, R.id.tutorials, 0, "TUTORIALS").
                            setIcon(R.drawable.ic_view_module_white_24dp);
                    break;
                case "Gallary":
                    menu.add(0, R.id.gallery, 0, "GALLERY").
                            setIcon(R.drawable.ic_view_module_white_24dp);
                    break;
                case "ChangePassword":
                    menu.add(0, R.id.password_change, 0, "CHANGE PASSWORD").
                            setIcon(R.drawable.ic_supervisor_account_white_24dp);
                    break;
                case "Logout":
                    menu.add(0, R.id.logout, 0, "LOGOUT").
                            setIcon(R.drawable.ic_supervisor_account_white_24dp);
                    break;
            }
        }
        navView.setNavigationItemSelectedListener(this);

        studentSpinner = findViewById(R.id.student_spinner);
        // The adapter shows the shared student list that LauncherActivity filled from the login
        // response.
        studentSpinner.setAdapter(new StudentsAdapter(this, Utils.STUDENTS_LIST));
        // Detaching a fragment tears down its view and attaching it rebuilds that view, so the
        // same fragment instance redraws using the student that getStudentId now returns.
        studentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reload the current fragment for the newly selected student.
                fragManager.beginTransaction().detach(frag).attach(frag).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Cancel has a null listener, so it just closes the dialog. Yes enqueues the logout
        // request before calling finish; the request runs on OkHttp's threads and the activity
        // does not wait for its answer.
        exitDialog = new AlertDialog.Builder(this, R.style.DialogStyle).setTitle("Exit")
                .setMessage("Would you like to exit Garranex?")
                .setNegativeButton("Cancel", null).setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callLogoutService();
                        finish();
                    }
                }).create();

        // The first content shown is a HomeFragment, and it is stored in frag so that a spinner
        // change before any drawer tap reloads it.
        FragmentTransaction transaction = fragManager.beginTransaction();
        frag = new HomeFragment();
        transaction.replace(R.id.fragment_layout, frag);
        transaction.commit();
    }

    private void callLogoutService() {
        if (Utils.isConnected(this)) {
            OkHttpClient client = new OkHttpClient();

            HttpUrl url = new HttpUrl.Builder().scheme("http")
                    .host(prefs.getString("HostName", "192.168.0.20"))
                    .port(prefs.getInt("Port", 70))
                    .addPathSegment(prefs.getString("Path", "montessory"))
                    .addPathSegment("WebService")
                    .addPathSegment("UserLogOut.php")
                    .addQueryParameter("sysusername", "appuser")
                    .addQueryParameter("syspassword", "password")
                    .addQueryParameter("loginid", prefs.getString("UserName", "9999999999"))
                    .addQueryParameter("login_session_id", prefs.getString("SessionID", ""))
                    .build();

            Request request = new Request.Builder().url(url).build();

            // enqueue delivers these callbacks on a background thread, so neither of them touches
            // any view.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.e("Test", "onFailure");
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                }
            });
        }
    }

    /**
     * Returns null when the spinner has no selection, for example when the student list is empty,
     * so callers must handle a null id.
     */
    public String getStudentId() {
        Utils.StudentObject studentObject = (Utils.StudentObject) studentSpinner.getSelectedItem();
        return studentObject != null ? studentObject.STUDENT_ID : null;
    }

    /**
     * When the drawer is open, the first back press only closes it; the exit dialog appears only
     * when the drawer is already shut.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            exitDialog.show();
        }
    }

    /**
     * Each content entry creates a new fragment instance, so returning to an entry starts it
     * fresh, and replace removes the previous fragment. frag is updated before commit so that
     * later spinner changes reload the new fragment. The logout entry only shows the exit dialog
     * and leaves frag unchanged. Whatever the id, the drawer closes and true is returned so the
     * item counts as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.home:
                frag = new HomeFragment();
                fragManager.beginTransaction().replace(R.id.fragment_layout, frag).commit();
                break;
            case R.id.messages:
                frag = new MessagesFragment();
                fragManager.beginTransaction().replace(R.id.fragment_layout, frag).commit();
                break;
            case R.id.home_work:
                frag = new HomeWorkFragment();
                fragManager.beginTransaction().replace(R.id.fragment_layout, frag).commit();
                break;
            case R.id.attendance:
                frag = new AttendanceFragment();
                fragManager.beginTransaction().replace(R.id.fragment_layout, frag).commit();
                break;
            case R.id.fees:
                frag = new FeesFragment();
                fragManager.beginTransaction().replace(R.id.fragment_layout, frag).commit();
                break;
            case R.id.payment_info:
                frag = new PaymentFragment();
                fragManager.beginTransaction().replace(R.id.fragment_layout, frag).commit();
                break;
            case R.id.marks_card:
                frag = new MarksCardFragment();
                fragManager.beginTransaction().replace(R.id.fragment_layout, frag).commit();
                break;
            case R.id.tutorials:
                frag = new TutorialsFragment();
                fragManager.beginTransaction().replace(R.id.fragment_layout, frag).commit();
                break;
            case R.id.gallery:
                frag = new MultiMediaFragment();
                fragManager.beginTransaction().replace(R.id.fragment_layout, frag).commit();
                break;
            case R.id.password_change:
                frag = new PasswordChangeFragment();
                fragManager.beginTransaction().replace(R.id.fragment_layout, frag).commit();
                break;
            case R.id.logout:
                exitDialog.show();
                break;
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
