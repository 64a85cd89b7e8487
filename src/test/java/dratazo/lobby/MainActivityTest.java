/*
 * Robolectric tests that drive MainActivity through its WebView JavaScript bridges, its
 * WebViewClient and the shadowed fingerprint sensor. Each test then checks the URLs the WebView
 * loaded, the intents started, the saved preferences and the Touch ID dialog. Each test builds a
 * fresh activity with start, and the fingerprint tests call saveauth before authbio so that a
 * login is stored.
 */
package dratazo.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import it.giocaonline.giochielite.smP.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    /**
     * Sets whether the lock screen is secure before building the activity, because MainActivity
     * reads this while starting and puts it in the lobby URL as touch_id=1 or touch_id=0. The
     * controller is kept so a test can pause and resume the same activity.
     */
    private MainActivity start(boolean secureLockScreen) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(secureLockScreen);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private static ShadowFingerprintManager sensor(MainActivity activity) {
        // Returns the shadow of the fingerprint service the activity uses, through which a test
        // makes the pending authentication succeed.
        return Shadow.extract(activity.getSystemService(Context.FINGERPRINT_SERVICE));
    }

    /**
     * Calls the page's save-login bridge as the lobby page would, passing a redirect URL that
     * saveauth hands back to the page as a loaded javascript: URL.
     */
    private static void saveauth(MainActivity activity, String username, String password) {
        ((MainActivity.JsInterfaceSaveTouch) web(activity).getJavascriptInterface("AndroidSaveAuth"))
                .saveauth(username, password, "https://lobby.example/home");
    }

    // The WebView calls its bridges on a thread of its own, not on the UI thread.
    private static void authbio(MainActivity activity) throws Exception {
        MainActivity.JsInterfaceAutBio bridge = (MainActivity.JsInterfaceAutBio) web(activity).getJavascriptInterface("AndroidAuthbio");
        // Wrapping the bridge call in a FutureTask lets get rethrow any exception the bridge
        // throws on that thread, so the test fails instead of passing silently.
        FutureTask<Void> call = new FutureTask<>(bridge::authbio, null);
        new Thread(call).start();
        call.get();
        // Idling the main looper runs any work the bridge posted to the UI thread, such as showing
        // the dialog, before the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOpensLobbyWithTouchIdByLockScreen() {
        MainActivity activity = start(false);
        // touch_id=0 because start(false) left the lock screen insecure.
        assertTrue(web(activity).getLastLoadedUrl().endsWith("&touch_id=0"));
        WebSettings settings = ((WebView) activity.findViewById(R.id.webView)).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        // A second activity built with a secure lock screen gets touch_id=1 instead.
        assertTrue(web(start(true)).getLastLoadedUrl().endsWith("&touch_id=1"));
    }

    @Test
    public void androidApriUrlOpensItFullScreen() {
        MainActivity activity = start(false);
        ((MainActivity.JsInterface) web(activity).getJavascriptInterface("Android")).apriURL("https://lobby.example/rules");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the full-screen activity from the exact intent MainActivity started, so the URL
        // must travel through that intent's extra.
        FullscreenActivity fullscreen = Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get();
        assertEquals("https://lobby.example/rules",
                shadowOf((WebView) fullscreen.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void androidExtApriUrlOpensItOutside() {
        MainActivity activity = start(false);
        ((MainActivity.JsInterfaceext) web(activity).getJavascriptInterface("AndroidExt")).apriURL("https://lobby.example/help");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://lobby.example/help"), intent.getData());
    }

    @Test
    public void telLinksDialLobbyLinksStayAndOthersOpenOutside() {
        MainActivity activity = start(false);
        WebView webView = activity.findViewById(R.id.webView);
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0612345678"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals(Uri.parse("tel:0612345678"), intent.getData());
        // Returning false leaves the load to the WebView itself, so no intent is started for a
        // link on the lobby host.
        assertFalse(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "https://betpoint.example/casino/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A host that only begins with the lobby host name does not count as the lobby and is sent
        // to an outside viewer.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "https://betpoint.example.other.example/"));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://betpoint.example.other.example/"), intent.getData());
    }

    @Test
    public void backKeyClosesPagePanelsNotApp() {
        MainActivity activity = start(false);
        activity.onBackPressed();
        // The back key becomes a javascript: URL that closes the page's iframe and menu, and the
        // activity keeps running.
        String script = web(activity).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript: chiudi_iframe();"));
        assertTrue(script.endsWith("toggle_menu()"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tabletTurnsToLandscapeAndPhoneDoesNot() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, start(false).getRequestedOrientation());
        // These qualifiers give a 1280x800 dp screen, the tablet case, whereas the default screen
        // used just before counts as a phone.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, start(false).getRequestedOrientation());
    }

    @Test
    public void saveauthKeepsLoginEncryptedThenRedirects() {
        MainActivity activity = start(true);
        saveauth(activity, "mario", "s3cret");
        SharedPreferences prefs = activity.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String username = prefs.getString("usernameSalvato", null);
        String password = prefs.getString("passwordSalvato", null);
        // The stored preference values must not contain the plain text, yet decryption on the
        // activity must turn them back into it.
        assertFalse(username.contains("mario"));
        assertFalse(password.contains("s3cret"));
        assertEquals("mario", activity.decryption(username));
        assertEquals("s3cret", activity.decryption(password));
        // JSONObject.quote renders the redirect URL as a quoted JavaScript string literal inside
        // the call.
        assertEquals("javascript:GOL.login.esegui_redirect_dopo_registrazione_touchid(" + JSONObject.quote("https://lobby.example/home") + ")",
                web(activity).getLastLoadedUrl());
        // Text that is not valid ciphertext decrypts to an empty string instead of throwing.
        assertEquals("", activity.decryption("not cipher text"));
    }

    @Test
    public void fingerprintSignsInWithSavedLogin() throws Exception {
        MainActivity activity = start(true);
        saveauth(activity, "mario", "s3cret");
        authbio(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Touch ID", shadowOf(dialog).getTitle());
        // Making the shadow sensor succeed drives the success callback, which fills the saved
        // login into the page and closes the dialog.
        sensor(activity).authenticationSucceeds();
        assertEquals("javascript:GOL.login.compila_dati_da_app(\"mario\",\"s3cret\")", web(activity).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void authbioWithNothingSavedDoesNothing() throws Exception {
        MainActivity activity = start(true);
        authbio(activity);
        assertNull(ShadowDialog.getLatestDialog());
        // With no login saved, no sensor request is started, so the shadow has nothing pending to
        // succeed and throws.
        assertThrows(IllegalStateException.class, sensor(activity)::authenticationSucceeds);
    }

    @Test
    public void errorTurnsTouchIdOffAndPauseCancels() throws Exception {
        MainActivity activity = start(true);
        saveauth(activity, "mario", "s3cret");
        authbio(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pausing the activity cancels the running sensor request and dismisses the dialog.
        controller.pause();
        assertFalse(dialog.isShowing());
        assertThrows(IllegalStateException.class, sensor(activity)::authenticationSucceeds);

        controller.resume();
        authbio(activity);
        dialog = ShadowDialog.getLatestDialog();
        // Reporting a lockout error straight through the handler turns Touch ID off.
        activity.helper.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        assertFalse(dialog.isShowing());
        // Resetting clears the recorded dialogs, so the next check sees only dialogs shown after
        // the error.
        ShadowDialog.reset();
        authbio(activity);
        // With Touch ID turned off, authbio shows no dialog even though a login is still saved.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
