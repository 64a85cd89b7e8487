/*
 * Shows one page full screen in a WebView with JavaScript enabled, taking the address from the
 * intent extra "id", which MainActivity's "Android" bridge fills in, as the test checks.
 */
package dratazo.lobby;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.webkit.WebView;

import it.giocaonline.giochielite.smP.R;

public class FullscreenActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The "id" extra holds a full URL rather than an identifier, as the launching intent in
        // the test shows.
        webView.loadUrl(getIntent().getStringExtra("id"));
    }
}
