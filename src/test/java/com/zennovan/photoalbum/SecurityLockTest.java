/*
 * Robolectric tests for the password pads and lock behavior, each run against a fresh AppServer.
 * The helpers build a CipherDiskActivity from an intent whose intent_type picks the pad's mode,
 * with the extra left out for the unlock pad, and then press digit keys on it. A result is judged
 * by whether the pad finishes and by which user id ends up in prefs; this is how a disguise
 * password is shown to switch to a different account than the real one. SecurityAccountTest reuses
 * the package-visible helpers.
 */
package com.zennovan.photoalbum;

import static com.zennovan.photoalbum.TestSupport.app;
import static com.zennovan.photoalbum.TestSupport.prefs;
import static com.zennovan.photoalbum.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zennovan.photoalbum.activity.AccountActivity;
import com.zennovan.photoalbum.activity.AccountAndSafeActivity;
import com.zennovan.photoalbum.activity.BaseActivity;
import com.zennovan.photoalbum.activity.CalcActivity;
import com.zennovan.photoalbum.activity.CipherDiskActivity;
import com.zennovan.photoalbum.activity.MainTabActivity;
import com.zennovan.photoalbum.activity.PhoneNumActivity;
import com.zennovan.photoalbum.dapplication.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import backend.AppServer;

/** The lock screens: disguise and real passwords, auto-lock, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class SecurityLockTest {
    private AppServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        AppConstants.syncFlag = true;
        BaseActivity.initialized = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A negative type leaves the extra out entirely, so the pad finds no intent_type. Zero and
     * above are put as given; for example, pad(0) carries intent_type 0.
     */
    static Intent pad(int type) {
        Intent intent = new Intent(app(), CipherDiskActivity.class);
        return type < 0 ? intent : intent.putExtra("intent_type", type);
    }

    /**
     * Each password is split into single characters and pressed in order on the same pad. For
     * example, "5678", "5678" enters a password and then its confirmation. The pad is returned so
     * callers can check whether it finished.
     */
    static CipherDiskActivity type(Intent intent, String... pwds) {
        CipherDiskActivity pad = Robolectric.buildActivity(CipherDiskActivity.class, intent).setup().get();
        for (String pwd : pwds) {
            TestSupport.press(pad.findViewById(R.id.cipher_keys), pwd.split(""));
        }
        return pad;
    }

    /**
     * Returns an empty string both when no user id was ever stored and after a test blanks it to
     * force the locked state.
     */
    static String userId() {
        return prefs().getString(AppConstants.keyUserId, "");
    }

    /**
     * Robolectric's queue of started intents is consumed by this call, so each started activity is
     * returned once, and null once none are left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void disguisePasswordSetResetAndUnlock() {
        String realId = TestSupport.createAccount("1234");
        AccountAndSafeActivity safe = Robolectric.buildActivity(AccountAndSafeActivity.class).setup().get();
        safe.findViewById(R.id.cipher_setup_layout).performClick();
        ShadowActivity.IntentForResult setup = shadowOf(safe).getNextStartedActivityForResult();
        // Setup is started for a result with request code 105. Once that result is fed back, the
        // row's label switches to the reset text.
        assertEquals(105, setup.requestCode);
        CipherDiskActivity pad = type(setup.intent, "5678", "5678");
        waitUntil(pad::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        shadowOf(safe).receiveResult(setup.intent, Activity.RESULT_OK, null);
        assertEquals(safe.getString(R.string.reset_cipher),
                ((TextView) safe.findViewById(R.id.fake_account_status_text)).getText().toString());

        safe.findViewById(R.id.cipher_setup_layout).performClick();
        Intent reset = next(safe);
        // Once a disguise password exists, the same row starts the pad without a result, with
        // intent_type 4.
        assertEquals(4, reset.getIntExtra("intent_type", -1));
        assertTrue(type(reset, "2468", "2468").isFinishing());

        // The disguise password was changed from 5678 to 2468, so 5678 no longer unlocks: the pad
        // stays open and the real id is unchanged.
        CipherDiskActivity lock = type(pad(-1), "5678");
        assertFalse(lock.isFinishing());
        assertEquals(realId, userId());
        // 2468 logs into a different, non-empty account and opens MainTabActivity.
        lock = type(pad(-1), "2468");
        String fakeId = userId();
        assertNotEquals(realId, fakeId);
        assertFalse(fakeId.isEmpty());
        assertEquals(MainTabActivity.class.getName(), next(lock).getComponent().getClassName());

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        TextView des2 = account.findViewById(R.id.des2_text);
        // des2 is filled asynchronously. Once it has text, the disguised account shows neither the
        // real-name row nor the notepad row.
        waitUntil(() -> des2.getText().length() > 0);
        assertEquals(View.GONE, account.findViewById(R.id.real_name_layout).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.notepad_layout).getVisibility());
        // the real password still opens the real account
        type(pad(-1), "1234");
        assertEquals(realId, userId());
    }

    @Test
    public void changeRealPassword() {
        String realId = TestSupport.createAccount("1234");
        AccountAndSafeActivity safe = Robolectric.buildActivity(AccountAndSafeActivity.class).setup().get();
        safe.findViewById(R.id.cipher_disk_layout).performClick();
        Intent change = next(safe);
        assertEquals(3, change.getIntExtra("intent_type", -1));
        assertTrue(type(change, "4321", "4321").isFinishing());

        // Blanking the user id returns the app to the locked state so the old password can be
        // tried.
        prefs().edit().putString(AppConstants.keyUserId, "").commit();
        CipherDiskActivity lock = type(pad(-1), "1234");
        assertFalse(lock.isFinishing());
        // The old 1234 is rejected with the error text and leaves the id empty. The new 4321,
        // pressed on the same pad, unlocks the real account.
        assertEquals(lock.getString(R.string.cipher_error_wrong),
                ((TextView) lock.findViewById(R.id.cipher_error)).getText().toString());
        assertEquals("", userId());
        TestSupport.press(lock.findViewById(R.id.cipher_keys), "4", "3", "2", "1");
        assertTrue(lock.isFinishing());
        assertEquals(realId, userId());
    }

    @Test
    public void autoLockOnForegroundShakeAndBack() {
        ActivityController<CipherDiskActivity> create = Robolectric.buildActivity(CipherDiskActivity.class, pad(0)).setup();
        // On a type-0 pad, eight digits are the password followed by its confirmation. The account
        // is created asynchronously, so the test waits until a user id is stored.
        TestSupport.press(create.get().findViewById(R.id.cipher_keys), "1", "2", "3", "4", "1", "2", "3", "4");
        waitUntil(() -> !userId().isEmpty());
        create.pause().stop().destroy();

        // a privacy screen goes to the background and comes back: the stored lock type's screen
        // (Robolectric starts no activity inside MainTabActivity's TabHost, so one is built here)
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered so the shake listener has a sensor to attach to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        prefs().edit().putBoolean("shake_to_calc", true).commit();
        ActivityController<AccountAndSafeActivity> safe = Robolectric.buildActivity(AccountAndSafeActivity.class).setup();
        // Pending intents are cleared so that next() returns only what the stop-and-return cycle
        // launches.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        safe.pause().stop();
        // Stopping the screen clears syncFlag. Coming back then starts CipherDiskActivity with no
        // intent_type, the lock screen for the default lock type.
        assertFalse(AppConstants.syncFlag);
        safe.start().resume();
        Intent lock = next(safe.get());
        assertEquals(CipherDiskActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(-1, lock.getIntExtra("intent_type", -1));

        // a shake, with shake to lock on
        prefs().edit().putInt(AppConstants.keyLockType, 1).commit();
        // With lock type 1 stored, two readings are sent about 150 ms apart: first 0, then 30 on
        // every axis. After the second reading the screen starts CalcActivity.
        shake(sensors, 0);
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            // An interrupted sleep is turned into a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
        shake(sensors, 30);
        assertEquals(CalcActivity.class.getName(), next(safe.get()).getComponent().getClassName());

        // Back on the main screen
        ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
        MainTabActivity main = tabs.get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Back on the main screen does not finish it; it starts the calculator, since lock type 1
        // is still in prefs.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent calc = next(main);
        assertEquals(CalcActivity.class.getName(), calc.getComponent().getClassName());
        assertFalse(main.isFinishing());
        // the password then "=" closes the calculator over the same main screen
        CalcActivity lockScreen = Robolectric.buildActivity(CalcActivity.class, calc).setup().get();
        // The correct password followed by "=" finishes the calculator and starts nothing, leaving
        // the main screen beneath it.
        TestSupport.press(lockScreen.findViewById(R.id.calc_keys), "1", "2", "3", "4", "=");
        assertTrue(lockScreen.isFinishing());
        assertEquals(null, next(lockScreen));
        tabs.pause().stop().destroy();
    }

    /**
     * Builds one accelerometer event with the same value on x, y and z and delivers it to every
     * registered listener.
     */
    private static void shake(SensorManager sensors, float value) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{value, value, value}).build());
    }

    @Test
    public void forgotPasswordByPhone() {
        String realId = TestSupport.createAccount("1234");
        String phone = "13800001111";
        // A bind screen with no intent_type binds the phone to the real account. Clearing prefs
        // afterwards removes the local login, leaving the phone as the only way back in.
        SecurityAccountTest.bindPhone(server, Robolectric.buildActivity(PhoneNumActivity.class).setup().get(), phone);
        prefs().edit().clear().commit();

        // intent_type 2 opens the bind screen in its forgot-password mode.
        PhoneNumActivity forgot = Robolectric.buildActivity(PhoneNumActivity.class,
                new Intent(app(), PhoneNumActivity.class).putExtra("intent_type", 2)).setup().get();
        TestSupport.typeKeys(forgot.findViewById(R.id.phone_input), phone);
        forgot.findViewById(R.id.send_code).performClick();
        waitUntil(() -> server.lastSmsCode(phone) != null);
        ((EditText) forgot.findViewById(R.id.code_input)).setText("000000");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        forgot.findViewById(R.id.submit).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("验证码错误或已过期", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(forgot.isFinishing());

        ((EditText) forgot.findViewById(R.id.code_input)).setText(server.lastSmsCode(phone));
        forgot.findViewById(R.id.submit).performClick();
        waitUntil(forgot::isFinishing);
        // After the correct code, the screen finishes and starts a pad with intent_type 1.
        // Entering 9876 twice restores the real account's id. After blanking the id, 9876 alone
        // unlocks that account.
        Intent reset = next(forgot);
        assertEquals(1, reset.getIntExtra("intent_type", -1));
        type(reset, "9876", "9876");
        waitUntil(() -> !userId().isEmpty());
        assertEquals(realId, userId());

        prefs().edit().putString(AppConstants.keyUserId, "").commit();
        type(pad(-1), "9876");
        assertEquals(realId, userId());
    }
}
