/*
 * Passes fingerprint sensor results back to MainActivity. startAuth starts a sensor request with a
 * fresh cancellation signal, and interrompi cancels that request. On an error or a success, the
 * callback calls into the context given at construction, which must therefore be a MainActivity.
 */
package dratazo.lobby;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private final Context context;
    private CancellationSignal cancellationSignal;

    public FingerprintHandler(Context context) {
        this.context = context;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // A new signal on each call means interrompi cancels only the most recent request, and
        // calling interrompi before any startAuth does nothing.
        cancellationSignal = new CancellationSignal();
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void interrompi() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        ((MainActivity) context).disattivaTouchId();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        ((MainActivity) context).accessoEffettuato();
    }
}
