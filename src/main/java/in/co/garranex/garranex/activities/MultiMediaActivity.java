/*
 * Shows full-screen web content with the title bar, status bar and navigation bar hidden. It reads
 * a "type" and a "url" extra from the starting intent. With type "H" the url extra is rendered as
 * inline HTML, and with any other type it is loaded as an address.
 */
package in.co.garranex.garranex.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import in.co.garranex.garranex.R;

public class MultiMediaActivity extends AppCompatActivity {

    private String type, url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_multi_media);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hiding the navigation bar this way lasts only until the user touches the screen, when
        // the system shows the bar again.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            type = extras.getString("type");
            url = extras.getString("url");
        }

        WebView webView = findViewById(R.id.mm_web_view);
        WebSettings webSettings = webView.getSettings();
        // Caching is turned off so that each opening fetches the content again, and JavaScript is
        // enabled for the loaded pages.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        // A hardware layer is used on KitKat (API 19) and newer, and a software layer on anything
        // older.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Type "H" carries inline HTML; anything else is a URL to load.
        if (type.equalsIgnoreCase("H")) {
            webView.loadData(url, "text/html; charset=utf-8", "UTF-8");
        } else {
            webView.loadUrl(url);
        }
    }
}
