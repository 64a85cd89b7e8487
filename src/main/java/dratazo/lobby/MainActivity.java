/*
 * Hosts a web lobby in a WebView and lets its pages call native code through four JavaScript
 * bridges. On API 23 and later, onCreate checks for a secure lock screen; if there is one, it sets
 * touchAB, creates the fingerprint helper and picks the start URL with touch_id=1, then configures
 * and loads the WebView. A page stores credentials through saveauth, which encrypts them into
 * shared preferences. authbio later shows a prompt and starts fingerprint authentication through
 * azionaTouch. accessoEffettuato decrypts the stored values and hands them to the page's login
 * script, while disattivaTouchId clears possoTouch so authbio stops prompting.
 */
package dratazo.lobby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import it.giocaonline.giochielite.smP.R;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity {
    Button go;
    EditText url;
    WebView webView;
    Context mContext;
    FingerprintHandler helper;
    /**
     * Static, so it is shared by every instance of the activity; it holds the fingerprint prompt
     * so onPause, disattivaTouchId and accessoEffettuato can dismiss it.
     */
    private static AlertDialog alertDialog;
    // Variables for fingerprint authentication
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Becomes 1 only in onCreate when a secure keyguard is found, which is also the only place
     * helper is created, so it doubles as a sign that helper is non-null.
     */
    int touchAB = 0;
    /**
     * Starts at 1; disattivaTouchId sets it to 0 and nothing here sets it back, so authbio stays
     * silent for the rest of this activity's life.
     */
    int possoTouch = 1;




    @Override
    protected void onPause() {

        super.onPause();
        // helper exists only when touchAB is 1, so this check guards the call.
        if (touchAB == 1) {
            helper.interrompi();
        }

        // Dismissing on pause keeps a shown prompt from outliving the activity's window.
        if (alertDialog != null && alertDialog.isShowing()) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity; it runs a script that closes the page's panels and
        // toggles its menu, so it depends on those page functions and elements existing.
        webView.loadUrl("javascript: chiudi_iframe();GOL.mobile.chiudi_webview();$('#pannello_informazioni').css('display','none');$('#lucky_numbers').css('display','none');$('#limiti_puntate').css('display','none');$('#blocco_speciali').css('display','none');scrolla_alternato_ripos();$('#blocco_statistiche').css('display','none');$('#clipOpzioni').css('display','none');menu_aperto=1;toggle_menu()");

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The same prefix is used by shouldOverrideUrlLoading to decide which links stay inside
        // the WebView.
        String suffisso="https://betpoint.example";
        String urlGioco=suffisso+"/casino/login/index.php?id_network=8&conc=GIOCHIELITE&skin=GIOCHIELITE&gioco=SETTEEMEZZO&app=1&canale=app&version=4.0.0.a&touch_id=0";
// Below API 23 the URL keeps touch_id=0 and touchAB stays 0.
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Check if the OS version is marshmallow or newer.
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

    if (!fingerprintManager.isHardwareDetected()) {
    }
    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
    }
    if (!fingerprintManager.hasEnrolledFingerprints()) {
    }

    // Only the keyguard result changes state here: when the keyguard is secure, touchAB, helper
    // and the touch_id=1 URL are set together.
    if (!keyguardManager.isKeyguardSecure()) {
        // Touch ID stays disabled without a secure lock screen.
    } else {
        touchAB = 1;
        helper = new FingerprintHandler(MainActivity.this);
        urlGioco="https://betpoint.example/casino/login/index.php?id_network=8&conc=GIOCHIELITE&skin=GIOCHIELITE&gioco=SETTEEMEZZO&app=1&canale=app&version=4.0.0.a&touch_id=1";
    }

                       }


        Log.v("URL",urlGioco);

        // Now prepare our WebView and load a url.


        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Screens 7 inches or larger along the diagonal are locked to landscape; smaller screens
        // keep the default orientation.
        if (checkIsTablet()) {
            Log.v("----->RESPONSO", "TABLET");
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            Log.v("----->RESPONSO", "SMARTPHONE");
        }

        webView.loadUrl(urlGioco);

        // Together with clearFormData, this keeps the WebView from storing values typed into
        // forms.
        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();
        webView.setWebViewClient(new WebViewClient() {

            // Returning true tells the WebView the app has handled the URL. For example, "tel:123"
            // opens the dialer, and an http or https link that does not start with suffisso plus
            // "/" goes to another app. A lobby page URL returns false and loads in place, as does
            // any other scheme.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                boolean ret = false;

                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    startActivity(intent);
                    ret = true;
                } else if (url.startsWith("http") && !url.startsWith(suffisso + "/")) {
                    // Only the lobby's own pages, which reach the bridges, stay in the app.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    ret = true;
                }
                return ret;

            }
        });
        webView.getSettings().setDomStorageEnabled(true);


        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Pages reach these objects as window.AndroidExt, Android, AndroidAuthbio and
        // AndroidSaveAuth. Bridge methods run on a WebView background thread, which is why the
        // ones that touch the UI use runOnUiThread.
        webView.addJavascriptInterface(new JsInterfaceext(), "AndroidExt");
        webView.addJavascriptInterface(new JsInterface(), "Android");
        webView.addJavascriptInterface(new JsInterfaceAutBio(), "AndroidAuthbio");
        webView.addJavascriptInterface(new JsInterfaceSaveTouch(), "AndroidSaveAuth");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        } else {
            // On API levels without setMixedContentMode, getMethod throws and the catch below logs
            // the error, so the WebView keeps its default.
            try {
                Method m = WebSettings.class.getMethod("setMixedContentMode", int.class);
                if (m == null) {
                    Log.e("WebSettings", "Error getting setMixedContentMode method");
                } else {
                    m.invoke(webView.getSettings(), WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    Log.i("WebSettings", "Successfully set MIXED_CONTENT_COMPATIBILITY_MODE");
                }
            } catch (Exception ex) {
                Log.e("WebSettings", "Error calling setMixedContentMode: " + ex.getMessage(), ex);
            }
        }


        // Overview mode, a wide viewport and an initial scale of 1 make the page start zoomed out
        // to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setInitialScale(1);


        webView.setWebChromeClient(new WebChromeClient());

        }

    /**
     * Divides pixels by dots per inch on each axis and takes the diagonal. For example, 1200×1920
     * px at 240 dpi gives 5 by 8 inches, √89 ≈ 9.4, so it counts as a tablet; 1080×1920 at 440 dpi
     * gives about 2.45 by 4.36, ≈ 5.0, so it counts as a phone.
     */
    private boolean checkIsTablet() {
        //Determine screen size
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        double size = Math.sqrt(Math.pow(screenWidth, 2) +
                Math.pow(screenHeight, 2));
        Log.v("DIMENSIONI SCHERMO--->", String.valueOf(size));
        if (size >= 7) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * Closes any open prompt and clears possoTouch, so any later authbio call returns without
     * prompting.
     */
    public void disattivaTouchId(){
        if (alertDialog != null && alertDialog.isShowing()) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        }
        possoTouch=0;
}
    /**
     * Repeats the keyguard check before calling helper.startAuth. It relies on helper having been
     * created in onCreate under the same condition. The cryptoObject field is not assigned
     * anywhere in this class, so the call receives null. Below API 23 nothing happens.
     */
    protected void azionaTouch(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Check if the OS version is marshmallow or newer.
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        if (!fingerprintManager.isHardwareDetected()) {
        }
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
        }
        if (!keyguardManager.isKeyguardSecure()) {
            // No fingerprint authentication without a secure lock screen.
        } else {
            helper.startAuth(fingerprintManager, cryptoObject);
        }
    }
}
    /**
     * Dismisses the prompt, then, on the UI thread, reads both stored values, decrypts them and
     * passes them to the page. JSONObject.quote wraps and escapes each value, so quotes or
     * backslashes still form valid JavaScript string literals. If nothing was saved, the "empty"
     * default goes through decryption.
     */
    public void accessoEffettuato() {
        Log.d("ACCEESO OOOKJ", "ACCESSO OK");
        if (alertDialog != null && alertDialog.isShowing()) {
            if(alertDialog != null){
                alertDialog.dismiss();
            }
        }
        runOnUiThread(new Runnable() {

            public void run() {
                // update the UI here
                SharedPreferences myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                String usernameSalvatoC = myPrefs.getString("usernameSalvato", "empty");
                String passwordSalvatoC = myPrefs.getString("passwordSalvato", "empty");
                String usernameSalvato=decryption(usernameSalvatoC);
                String passwordSalvato=decryption(passwordSalvatoC);
                Log.d("USER",usernameSalvato);
                webView.loadUrl("javascript:GOL.login.compila_dati_da_app(" + JSONObject.quote(usernameSalvato) + "," + JSONObject.quote(passwordSalvato) + ")");
            }

        });

    }
    /**
     * Any exception from AESHelper is swallowed and an empty string is returned, so a failed
     * encryption stores "".
     */
    public String encryption(String strNormalText) {
        String seedValue = "YOUR_SEED_VALUE";
        String normalTextEnc = "";
        try {
            normalTextEnc = AESHelper.encrypt(seedValue, strNormalText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return normalTextEnc;
    }

    /**
     * A failed decryption likewise yields an empty string, which then reaches the page as the
     * username or password.
     */
    public String decryption(String strEncryptedText) {
        String seedValue = "YOUR_SEED_VALUE";
        String strDecryptedText = "";
        try {
            strDecryptedText = AESHelper.decrypt(seedValue, strEncryptedText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strDecryptedText;
    }
    /**
     * Called by a page to register fingerprint login. It writes the encrypted values under the
     * keys that authbio and accessoEffettuato read, and commit writes them synchronously before
     * the page is told to redirect to the quoted urlRedirect.
     */
    public class JsInterfaceSaveTouch {

        @JavascriptInterface
        public void saveauth(String username, String password,String urlRedirect) {
            Log.d("--CHIAMATO SAVE----", "SAAAAAV");
            Log.d("--USER", username);

            SharedPreferences myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
    SharedPreferences.Editor e = myPrefs.edit();
    String usernameSalvatoC = encryption(username);
    String passwordSalvatoC = encryption(password);
    e.putString("usernameSalvato", usernameSalvatoC);
    e.putString("passwordSalvato", passwordSalvatoC);
    e.commit();
    runOnUiThread(new Runnable() {

        public void run() {
            // update the UI here
            webView.loadUrl("javascript:GOL.login.esegui_redirect_dopo_registrazione_touchid(" + JSONObject.quote(urlRedirect) + ")");
        }

    });

        }
    }

    /**
     * Reads the stored encrypted strings without decrypting them, and prompts only when the
     * condition on the "empty" defaults and possoTouch holds.
     */
    public class JsInterfaceAutBio {

        @JavascriptInterface
        public void authbio() {

            Log.d("----->BIO", "-----------bio");

            SharedPreferences myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);


                String usernameSalvato = myPrefs.getString("usernameSalvato", "empty");
                String passwordSalvato = myPrefs.getString("passwordSalvato", "empty");
                Log.d("USER",usernameSalvato);
                if ((usernameSalvato != "empty") && (passwordSalvato != "empty") && possoTouch==1) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                    if (!isFinishing()) {

                        // The prompt cannot be cancelled by touching outside it; its only button
                        // calls helper.interrompi.
                        alertDialog = new AlertDialog.Builder(MainActivity.this).setTitle("Touch ID")
                                .setMessage("Appoggia il dito sul tasto home per accedere ")
                                .setCancelable(false)
                                .setIcon(R.drawable.fingerprint)
                                .setPositiveButton("Accedi con password", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which){
                                        helper.interrompi();
                                    }}).show();
                    }

                    // This call sits outside the isFinishing check, so authentication starts even
                    // when no prompt was shown.
                    azionaTouch();}
                    });}



        }
    }

    /**
     * Hands the URL to whatever external app handles ACTION_VIEW; it is not loaded in this
     * WebView.
     */
    public class JsInterfaceext {

        @JavascriptInterface
        public void apriURL(String url) {
            Log.d("myTag", "This is my message" + url);
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        }
    }
    public class JsInterface {

        @JavascriptInterface
        public void apriURL(String url) {
            Log.d("myTag", "This is my message" + url);
            // Unlike the AndroidExt bridge, this opens the URL in FullscreenActivity, passed under
            // the extra key "id".
            Intent i = new Intent(getApplicationContext(), FullscreenActivity.class);
            i.putExtra("id", url);
            startActivity(i);
        }
    }
    }
