/*
 * Drives each lock screen with the exact intent that the running service produced for the target
 * app. lockIntent stores the password "2468" and starts the service in the given mode. It
 * registers the service's binder for bindService, puts the target in front and returns the started
 * lock screen. The tests then check the password screen's three outcomes. They check fingerprint
 * rejection, a match, and the fallback when no finger is enrolled. They check the collapse
 * screen's OK and long-press actions. drain clears started activities between steps, so later
 * checks see only fresh ones.
 */
package com.veltanor.fetionlock.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veltanor.fetionlock.CollapseActivity;
import com.veltanor.fetionlock.FigPrintActivity;
import com.veltanor.fetionlock.UnLockPwdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;

/** Each screen runs with the intent that the service builds, and unlocks through its binder. */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest extends LockServiceHost {
    /** The lock screen that the running service starts for the target app in this mode. */
    Intent lockIntent(int lockMode) throws InterruptedException {
        // The password is stored before the service starts, so the password screen compares
        // against "2468".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(settings.getPasswordKey(), "2468").commit();
        // Any bindService call from a screen for LockWechatService receives this service's binder,
        // which is how an unlock reaches the running service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LockWechatService.class), start(lockMode).onBind(null));
        front(TARGET, "cn.com.fetion.Main");
        return lockScreen();
    }

    /**
     * Looks up the target's record in the service's locked list, and returns -1 when the target is
     * not listed.
     */
    int targetState() {
        for (LockWechatService.AppRecord record : controller.get().lockedApps) {
            if (record.packageName.equals(TARGET)) return record.state;
        }
        return -1;
    }

    /**
     * The 500 ms sleep lets several monitor passes run. The loop then empties every started
     * activity queued meanwhile.
     */
    static void drain() throws InterruptedException {
        Thread.sleep(500);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    @Test
    public void passwordScreenUnlocksOnlyWithThePassword() throws Exception {
        Activity screen = Robolectric.buildActivity(UnLockPwdActivity.class, lockIntent(0)).setup().get();
        EditText field = screen.findViewById(android.R.id.edit);
        Button unlock = screen.findViewById(android.R.id.button1);
        TextView message = screen.findViewById(android.R.id.message);

        // Tapping with an empty field only prompts.
        unlock.performClick();
        assertEquals("Enter the password.", message.getText().toString());
        // A wrong password shows the retry message and empties the field, and the screen stays
        // open.
        field.setText("1357");
        unlock.performClick();
        assertEquals("Wrong password. Try again.", message.getText().toString());
        assertEquals("", field.getText().toString());
        assertFalse(screen.isFinishing());
        drain();
        // After the wrong try the monitor still starts a lock screen for the target, so it remains
        // locked.
        assertEquals(TARGET, lockScreen().getStringExtra("PackageName"));

        field.setText("2468");
        unlock.performClick();
        // Running the main looper lets the unlock work queued by the button finish before the
        // screen is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        drain();
        // Once the right password is entered, the monitor starts no further lock screen for the
        // target.
        assertNoLockScreen();
    }

    @Test
    public void fingerprintScreenUnlocksOnSuccessAndFallsBackWithoutFinger() throws Exception {
        Intent intent = lockIntent(3);
        controller.get().running = false;
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        Activity screen = Robolectric.buildActivity(FigPrintActivity.class, intent).setup().get();
        // A rejected finger keeps the screen open with the retry message.
        sensor.authenticationFails();
        assertEquals("Fingerprint not recognised. Try again.",
                ((TextView) screen.findViewById(android.R.id.message)).getText().toString());
        assertFalse(screen.isFinishing());
        sensor.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        // A match marks the target's record in the service as STATE_UNLOCKED.
        assertEquals(LockWechatService.AppRecord.STATE_UNLOCKED, targetState());

        drain();
        // With no enrolled finger, the new screen hands over in onCreate without waiting for the
        // sensor.
        sensor.setHasEnrolledFingerprints(false);
        screen = Robolectric.buildActivity(FigPrintActivity.class, intent).setup().get();
        assertPasswordScreenFor(screen);
    }

    /**
     * The password screen must receive both extras from the lock intent, and the screen that hands
     * over must be finishing.
     */
    void assertPasswordScreenFor(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UnLockPwdActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TARGET, next.getStringExtra("PackageName"));
        assertEquals("cn.com.fetion.Main", next.getStringExtra("ClassName"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void collapseScreenGoesHomeOnOkAndToPasswordOnLongPress() throws Exception {
        Intent intent = lockIntent(1);
        controller.get().running = false;
        drain();
        Activity screen = Robolectric.buildActivity(CollapseActivity.class, intent).setup().get();
        // The package is not installed under Robolectric, so the raw package name appears in the
        // message.
        assertEquals(TARGET + " has stopped",
                ((TextView) screen.findViewById(android.R.id.message)).getText().toString());
        screen.findViewById(android.R.id.button1).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        // OK launches the home screen.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // A new screen is built because the first one finished when OK was tapped.
        screen = Robolectric.buildActivity(CollapseActivity.class, intent).setup().get();
        screen.findViewById(android.R.id.button1).performLongClick();
        assertPasswordScreenFor(screen);
    }
}
