/*
 * Exercises creating the first password, and unlocking through the password pad and through the
 * calculator, against a local AppServer started for each test. Each successful path ends in
 * openVault. It takes the intent the lock screen started, builds MainTabActivity from it and keeps
 * the controller in vault, so tearDown can pause, stop and destroy it before stopping the server.
 * Accounts are created through TestSupport, and asynchronous results such as a saved user id or a
 * network error message are awaited with TestSupport.waitUntil. One test replaces the server with
 * a socket from TestSupport.refuseConnections, which tearDown closes.
 */
package com.zennovan.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.zennovan.photoalbum.activity.CalcActivity;
import com.zennovan.photoalbum.activity.CipherDiskActivity;
import com.zennovan.photoalbum.activity.MainTabActivity;
import com.zennovan.photoalbum.activity.StartForDiskActivity;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.data.CaptureInfoDB;
import com.zennovan.photoalbum.data.UserInfo;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.TokenUtils;

import backend.AppServer;

/** Creating the first password, and unlocking with the password pad and the calculator. */
@RunWith(RobolectricTestRunner.class)
public class LockUnlockTest {
    /**
     * Started before every test; the server-down test stops it itself and sets it to null, so
     * tearDown skips it.
     */
    private AppServer server;
    /**
     * Set only by openVault, so tests that never unlock leave it null and tearDown has no
     * lifecycle to unwind.
     */
    private ActivityController<MainTabActivity> vault;

    /**
     * Set only by the server-down test.
     */
    private ServerSocket refuser;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws IOException {
        // The vault is taken through pause, stop and destroy before the server and the refusing
        // socket are closed.
        if (vault != null) {
            vault.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        if (refuser != null) {
            refuser.close();
        }
    }

    /** Starts the vault the way the lock screen asked for it, and checks that it comes up. */
    private MainTabActivity openVault(Activity lock) {
        // The lock screen must have asked for the vault and finished itself.
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(lock.isFinishing());
        // The started intent is reused, so the vault is built with exactly the extras the lock
        // screen sent.
        vault = Robolectric.buildActivity(MainTabActivity.class, next).setup();
        // The static instance MainTabActivity keeps must be this newly built vault.
        assertEquals(vault.get(), MainTabActivity.getInstance());
        return vault.get();
    }

    /** Creates the account, dropping the vault start that the sign-up asked for. */
    private static void createAccount(String pwd) {
        // TestSupport.createAccount records a vault start on the application. This loop pops every
        // recorded start, so later getNextStartedActivity checks only see starts made by the
        // test's own screens.
        TestSupport.createAccount(pwd);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drained
        }
    }

    private static CipherDiskActivity pad() {
        // Built with no intent extras, as a plain relaunch of the pad.
        return Robolectric.buildActivity(CipherDiskActivity.class).setup().get();
    }

    private static void type(Activity pad, String... keys) {
        // Presses the named keys in order inside the pad's key grid; in these tests four keys make
        // one complete entry.
        TestSupport.press((ViewGroup) pad.findViewById(R.id.cipher_keys), keys);
    }

    @Test
    public void firstPasswordRegistersAccountAndOpensVault() throws Exception {
        TestSupport.prefs().edit().putBoolean("key_is_agreement", true).commit();
        Activity start = Robolectric.buildActivity(StartForDiskActivity.class).setup().get();
        // The bar click checks the agreement box, which the set-password button needs before it
        // will start the pad.
        start.findViewById(R.id.rl_bottom_bar).performClick();
        start.findViewById(R.id.btn_cipherdisk).performClick();
        // The pad is built from the very intent the start screen sent.
        Activity pad = Robolectric.buildActivity(CipherDiskActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        // The first four digits choose the password, and the same four again confirm it.
        type(pad, "1", "2", "3", "4");
        type(pad, "1", "2", "3", "4");
        // Sign-up runs asynchronously, and a non-empty saved user id is the sign that it finished.
        TestSupport.waitUntil(() -> !TestSupport.prefs().getString(AppConstants.keyUserId, "").isEmpty());

        String userId = TestSupport.prefs().getString(AppConstants.keyUserId, "");
        // After a first sign-up, both user-id keys must hold the same id.
        assertEquals(userId, TestSupport.prefs().getString(AppConstants.keyUserIdTrue, ""));
        assertFalse(TestSupport.prefs().getString(AppConstants.keyLocalPwd, "").isEmpty());
        // The locally stored user row is marked real with 1.
        assertEquals(1, LitePal.findFirst(UserInfo.class).getIsReal());
        // The start screen under the pad must have finished as well.
        assertTrue(start.isFinishing());
        openVault(pad);

        // the server knows the account: it answers the account query for that user id
        String ts = System.currentTimeMillis() + "";
        // The query is signed with TokenUtils.getToken over this timestamp and the new user id.
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", ts);
        params.put("userid", userId);
        params.put("token", TokenUtils.getToken(ts, userId));
        String[] reply = new String[1];
        // The reply arrives through a callback, so it is written into a one-slot array and polled.
        HttpClient2.post(TestSupport.app(), "XMGetMeCount.ashx", params, body -> reply[0] = body);
        TestSupport.waitUntil(() -> reply[0] != null);
        // A reply with no code counts as 1 and passes; only a code of zero or below fails.
        assertTrue(new JSONObject(reply[0]).optInt("code", 1) > 0);
    }

    @Test
    public void newPasswordMismatchOrServerDownStoresNothing() {
        // the server is down: its port drops every connection
        server.stop();
        // Setting the field to null keeps tearDown from stopping the server a second time.
        server = null;
        refuser = TestSupport.refuseConnections();
        // Started with intent_type 0 directly, the same extra the start screen's set-password
        // button sends.
        Activity pad = Robolectric.buildActivity(CipherDiskActivity.class,
                new Intent(TestSupport.app(), CipherDiskActivity.class).putExtra("intent_type", 0)).setup().get();
        TextView error = pad.findViewById(R.id.cipher_error);
        type(pad, "1", "2", "3", "4");
        type(pad, "5", "6", "7", "8");
        // Confirmation digits that differ show the mismatch message at once, before any network
        // call.
        assertEquals(TestSupport.app().getString(R.string.cipher_error_mismatch), error.getText().toString());

        // the confirmation starts over; with the server down the error shows and nothing is kept
        type(pad, "1", "2", "3", "4");
        type(pad, "1", "2", "3", "4");
        String netError = TestSupport.app().getString(R.string.cipher_error_net);
        // The network error arrives asynchronously, so the test waits for the text instead of
        // reading it straight away.
        TestSupport.waitUntil(() -> netError.equals(error.getText().toString()));
        // A failed sign-up must leave no password, no user id and no UserInfo row, and the pad
        // stays open without starting anything.
        assertTrue(TestSupport.prefs().getString(AppConstants.keyLocalPwd, "").isEmpty());
        assertTrue(TestSupport.prefs().getString(AppConstants.keyUserId, "").isEmpty());
        assertNull(LitePal.findFirst(UserInfo.class));
        assertFalse(pad.isFinishing());
        assertNull(shadowOf(pad).getNextStartedActivity());
    }

    @Test
    public void passwordPadUnlocksOrShowsErrorAndCaptures() {
        createAccount("1234");
        // With intent_is_capture set, a wrong entry must also save exactly one CaptureInfoDB row.
        TestSupport.prefs().edit().putBoolean("intent_is_capture", true).commit();

        Activity pad = pad();
        // Four wrong digits complete an entry and are rejected synchronously, with no waiting.
        type(pad, "1", "1", "1", "1");
        assertEquals(TestSupport.app().getString(R.string.cipher_error_wrong),
                ((TextView) pad.findViewById(R.id.cipher_error)).getText().toString());
        assertFalse(pad.isFinishing());
        assertEquals(1, LitePal.count(CaptureInfoDB.class));

        type(pad, "1", "2", "3", "4");
        // The right password unlocks, and openVault checks that the vault comes up.
        MainTabActivity main = openVault(pad);

        // re-locking over the live vault: the right password just uncovers it
        Activity relock = pad();
        // Built while the vault from openVault is still alive.
        type(relock, "1", "2", "3", "4");
        // With a live vault, the pad only finishes; it starts no second vault, and the open one
        // keeps running.
        assertTrue(relock.isFinishing());
        assertNull(shadowOf(relock).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void calculatorComputesAndUnlocksWithPasswordThenEquals() {
        createAccount("1234");
        Activity calc = Robolectric.buildActivity(CalcActivity.class).setup().get();
        ViewGroup keys = calc.findViewById(R.id.calc_keys);
        TextView display = calc.findViewById(R.id.calc_display);

        // Worked: 12 + 30 gives 42.
        TestSupport.press(keys, "1", "2", "+", "3", "0", "=");
        assertEquals("42", display.getText().toString());
        // After "=", a new number starts fresh: 7 × 6 gives 42, and minus 2 gives 40.
        TestSupport.press(keys, "7", "×", "6", "-", "2", "=");
        assertEquals("40", display.getText().toString());
        // dividing by zero shows the error and drops the operation from the expression line
        TestSupport.press(keys, "5", "÷", "0", "=");
        // "C" is not pressed before the next number below; that sequence comes only after the
        // error.
        assertEquals(calc.getString(R.string.calc_error), display.getText().toString());
        assertEquals("", ((TextView) calc.findViewById(R.id.calc_expression)).getText().toString());
        // a wrong number followed by "=" stays on the calculator
        TestSupport.press(keys, "C", "4", "3", "2", "1", "=");
        // "C" clears first; 4321 is not the password, so "=" stays on the calculator and starts
        // nothing.
        assertFalse(calc.isFinishing());
        assertNull(shadowOf(calc).getNextStartedActivity());

        TestSupport.press(keys, "C", "1", "2", "3", "4", "=");
        // Typing the stored 1234 and then "=" unlocks, so openVault must find the vault started
        // and the calculator finishing.
        openVault(calc);
    }
}
