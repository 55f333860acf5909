/*
 * Lets the user edit the server host, path and port stored in "GlobalConfig", which the login and
 * logout requests use to build their URLs. Pressing OK checks the port, saves all three values and
 * closes the screen.
 */
package in.co.garranex.garranex.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import in.co.garranex.garranex.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final SharedPreferences prefs = getSharedPreferences("GlobalConfig", MODE_PRIVATE);

        final EditText hostEdit = findViewById(R.id.host);
        final EditText pathEdit = findViewById(R.id.path);
        final EditText portEdit = findViewById(R.id.port);

        hostEdit.setText(prefs.getString("HostName", "192.168.0.20"));
        pathEdit.setText(prefs.getString("Path", "montessory"));
        // Shows 80 when no port has been saved yet.
        portEdit.setText(String.valueOf(prefs.getInt("Port", 80)));

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String port = String.valueOf(portEdit.getText());
                // The regex allows only one to five digits, so parseInt cannot throw or overflow.
                // The range check then rejects values such as "0" and "99999", which match the
                // regex.
                if (!port.matches("[0-9]{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
                    portEdit.setError("Please enter a port number from 1 to 65535!");
                    return;
                }
                // Reached only with a valid port, so a rejected port saves none of the three
                // fields. The host and path are saved exactly as typed.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("HostName", String.valueOf(hostEdit.getText()));
                editor.putInt("Port", Integer.parseInt(String.valueOf(portEdit.getText())));
                editor.putString("Path", String.valueOf(pathEdit.getText())).apply();

                finish();
            }
        });
    }
}
