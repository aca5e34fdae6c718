/*
 * Starts fingerprint authentication for the locked app and routes each outcome. A match calls the
 * base class's unlock. A rejected finger only changes the message, so the user can try again. An
 * error hands over to the password screen. So does a device below API 23 or one without a detected
 * sensor or an enrolled finger. The cancellation signal is created just before authentication
 * starts and is cancelled in onDestroy, so the sensor stops listening once the screen goes away.
 */
package com.veltanor.fetionlock;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.widget.TextView;

import com.veltanor.fetionlock.base.BaseActivity;

/**
 * Unlocks the app in front with a fingerprint; without a sensor or an enrolled finger, or on an
 * error, the password screen takes over.
 */
public class FigPrintActivity extends BaseActivity {
    private TextView message;
    /**
     * This stays null when authentication never started, and onDestroy checks for that case.
     */
    private CancellationSignal cancelSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = new TextView(this);
        message.setId(android.R.id.message);
        message.setText("Touch the fingerprint sensor");
        setContentView(message);

        // FingerprintManager exists only from API 23 (M), so older devices go straight to the
        // password screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openPasswordScreen();
            return;
        }
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        if (null == fingerprintManager || !fingerprintManager.isHardwareDetected()
                || !fingerprintManager.hasEnrolledFingerprints()) {
            openPasswordScreen();
            return;
        }
        cancelSignal = new CancellationSignal();
        // No crypto object is passed, so success only means that an enrolled finger matched.
        fingerprintManager.authenticate(null, cancelSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                unlock();
            }

            @Override
            public void onAuthenticationFailed() {
                message.setText("Fingerprint not recognised. Try again.");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // An activity that is already finishing, such as one that has just unlocked, does
                // not start the password screen on top of itself.
                if (!isFinishing()) {
                    openPasswordScreen();
                }
            }
        }, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the pending authentication, so the sensor is not left waiting for a
        // screen that no longer exists.
        if (null != cancelSignal) {
            cancelSignal.cancel();
        }
    }
}
