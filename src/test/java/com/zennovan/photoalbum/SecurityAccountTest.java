/*
 * Robolectric tests for the account and security screens, each run against a fresh AppServer
 * started in setUp and stopped in tearDown. Screens are chained by hand: a click records the next
 * started intent, the test builds that activity from it, and results go back to the opener through
 * receiveResult. bindPhone is shared with SecurityLockTest, and the capture-record test borrows
 * that class's pad and type helpers to produce wrong-password attempts.
 */
package com.zennovan.photoalbum;

import static com.zennovan.photoalbum.TestSupport.prefs;
import static com.zennovan.photoalbum.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennovan.photoalbum.activity.AccountActivity;
import com.zennovan.photoalbum.activity.AccountAndSafeActivity;
import com.zennovan.photoalbum.activity.AdviceActivity;
import com.zennovan.photoalbum.activity.BaseActivity;
import com.zennovan.photoalbum.activity.CaptureRecordActivity;
import com.zennovan.photoalbum.activity.GestureImagePagerActivity;
import com.zennovan.photoalbum.activity.PhoneNumActivity;
import com.zennovan.photoalbum.activity.SettingActivity;
import com.zennovan.photoalbum.activity.StartForDiskActivity;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.data.CaptureInfoDB;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AppServer;

/** Account and security: phone binding, switches, capture records, logout and account deletion. */
@RunWith(RobolectricTestRunner.class)
public class SecurityAccountTest {
    private AppServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // Static flags are reset before each test so a value left by an earlier test cannot carry
        // over. A screen being stopped clears syncFlag, as the auto-lock test shows.
        AppConstants.syncFlag = true;
        BaseActivity.initialized = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Binds the phone on an open bind screen; returns the number it hands back. */
    static String bindPhone(AppServer server, PhoneNumActivity screen, String phone) {
        TestSupport.typeKeys(screen.findViewById(R.id.phone_input), phone);
        screen.findViewById(R.id.send_code).performClick();
        // The code is sent asynchronously, so reading it straight after the click could give null.
        waitUntil(() -> server.lastSmsCode(phone) != null);
        ((EditText) screen.findViewById(R.id.code_input)).setText(server.lastSmsCode(phone));
        screen.findViewById(R.id.submit).performClick();
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getStringExtra("intent_phonenum");
    }

    /**
     * Clicks the positive button of whichever dialog was shown last. It then idles the main looper
     * so that work posted by the click handler runs before the next assertion. This assumes the
     * latest dialog is an AlertDialog; any other type would throw ClassCastException.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bindPhoneFromSecurityAndAccountTab() {
        TestSupport.createAccount("1234");
        AccountAndSafeActivity safe = Robolectric.buildActivity(AccountAndSafeActivity.class).setup().get();
        safe.findViewById(R.id.phone_layout).performClick();
        ShadowActivity.IntentForResult req = shadowOf(safe).getNextStartedActivityForResult();
        // The security screen starts the bind screen for a result with request code 106. The
        // account tab below is expected to use the same code.
        assertEquals(106, req.requestCode);
        PhoneNumActivity screen = Robolectric.buildActivity(PhoneNumActivity.class, req.intent).setup().get();

        EditText phoneInput = screen.findViewById(R.id.phone_input);
        // A seven-digit number leaves the send button disabled.
        phoneInput.setText("1380000");
        assertFalse(screen.findViewById(R.id.send_code).isEnabled());
        // Clicking send with only a space as the number shows the invalid-number toast instead of
        // requesting a code.
        phoneInput.setText(" ");
        screen.findViewById(R.id.send_code).performClick();
        assertEquals(screen.getString(R.string.e_mobile_number_invalid), ShadowToast.getTextOfLatestToast());
        phoneInput.setText("13812345678");
        // With a valid 11-digit number but no code, submit is disabled, and a click anyway shows
        // the empty-code toast.
        assertFalse(screen.findViewById(R.id.submit).isEnabled());
        screen.findViewById(R.id.submit).performClick();
        assertEquals(screen.getString(R.string.e_sms_code_empty), ShadowToast.getTextOfLatestToast());

        String number = bindPhone(server, screen, "13812345678");
        assertEquals("13812345678", number);
        // Feeding the result back updates the masked number. For example, 13812345678 becomes
        // 138****5678: the first three and last four digits are kept.
        shadowOf(safe).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("138****5678", ((TextView) safe.findViewById(R.id.masked_phone_text)).getText().toString());

        // a second account: the account tab's one-time dialog offers binding
        prefs().edit().clear().commit();
        // Prefs were cleared just above, so this account starts with no bound phone and its tab
        // shows the bind dialog.
        TestSupport.createAccount("4321");
        ActivityController<AccountActivity> tab = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity account = tab.get();
        // The dialog appears after asynchronous work, so the test polls for it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.bind_phone_button).performClick();
        req = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(106, req.requestCode);
        screen = Robolectric.buildActivity(PhoneNumActivity.class, req.intent).setup().get();
        assertEquals("13912345678", bindPhone(server, screen, "13912345678"));
        shadowOf(account).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The badge is looked up before the pause and resume that make the tab refresh. The wait
        // then polls until the bound number hides it.
        View badge = account.findViewById(R.id.bind_phone_icon);
        tab.pause().resume();
        waitUntil(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void securitySwitchesAndCaptureRecords() {
        TestSupport.createAccount("1234");
        // The camera permission and a front-facing camera at index 0 give the wrong-password
        // capture a camera to use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        AccountAndSafeActivity safe = Robolectric.buildActivity(AccountAndSafeActivity.class).setup().get();
        safe.findViewById(R.id.capture_switch_layout).performClick();
        safe.findViewById(R.id.shake_switch_layout).performClick();
        // A fresh screen is built to check that both switches are read back from prefs, not only
        // redrawn on the screen that was clicked.
        safe = Robolectric.buildActivity(AccountAndSafeActivity.class).setup().get();
        assertTrue(prefs().getBoolean("intent_is_capture", false));
        assertTrue(prefs().getBoolean("shake_to_calc", false));
        assertEquals(R.drawable.switch_on, shadowOf(((ImageView) safe.findViewById(R.id.capture_switch_icon))
                .getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.switch_on, shadowOf(((ImageView) safe.findViewById(R.id.shake_switch_icon))
                .getDrawable()).getCreatedFromResId());

        // three wrong passwords on the lock screen: three records with photos
        SecurityLockTest.type(SecurityLockTest.pad(-1), "1111", "2222", "3333");
        // Counting LitePal rows confirms the attempts were written to the database, not only
        // shown.
        assertEquals(3, LitePal.count(CaptureInfoDB.class));

        safe.findViewById(R.id.capture_record_layout).performClick();
        Intent intent = shadowOf(safe).getNextStartedActivity();
        CaptureRecordActivity records = Robolectric.buildActivity(CaptureRecordActivity.class, intent).setup().get();
        ListView list = records.findViewById(R.id.listView_capture);
        // populateItems lays out the ListView rows so that getChildAt and item clicks work under
        // Robolectric.
        shadowOf(list).populateItems();
        assertEquals(3, list.getAdapter().getCount());
        // Ordered by id descending, this is the newest record. Deleting row 0 later removes this
        // record's file, which shows the list puts the newest record first.
        CaptureInfoDB newest = LitePal.order("id desc").findFirst(CaptureInfoDB.class);
        assertTrue(new File(newest.getPath()).exists());

        // the second row opens its own photo, the one picture handed to the pager
        shadowOf(list).performItemClick(1);
        // The pager receives a one-element array holding that row's path, with position 0, rather
        // than the whole record list.
        Intent full = shadowOf(records).getNextStartedActivity();
        assertEquals(GestureImagePagerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(((CaptureInfoDB) list.getAdapter().getItem(1)).getPath(), full.getStringArrayExtra("intent_images")[0]);
        assertEquals(0, full.getIntExtra("intent_position", -1));
        Robolectric.buildActivity(GestureImagePagerActivity.class, full).setup();

        // Tapping the row's delete icon asks for confirmation. After the positive click, the row,
        // its database entry and its photo file are all gone, and the title count drops from 3 to
        // 2.
        list.getChildAt(0).findViewById(R.id.imageView_doll).performClick();
        clickPositive();
        assertEquals(2, LitePal.count(CaptureInfoDB.class));
        assertFalse(new File(newest.getPath()).exists());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(records.getString(R.string.title_capture_records_count, 2),
                ((TextView) records.findViewById(R.id.title_text)).getText().toString());

        // The action button clears every record after its own confirmation, emptying both the
        // table and the adapter.
        records.findViewById(R.id.action_button).performClick();
        clickPositive();
        assertEquals(0, LitePal.count(CaptureInfoDB.class));
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * The "x" defaults make a missing key fail the check, so each key must be present and set to
     * the empty string.
     */
    private static void assertLoggedOut() {
        assertEquals("", prefs().getString(AppConstants.keyUserId, "x"));
        assertEquals("", prefs().getString(AppConstants.keyLocalPwd, "x"));
        assertEquals("", prefs().getString(AppConstants.keyLocalFakePwd, "x"));
    }

    @Test
    public void logoutAndAccountDeletion() {
        Robolectric.buildActivity(StartForDiskActivity.class).setup();
        TestSupport.createAccount("1234");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_logout).performClick();
        clickPositive();
        assertLoggedOut();
        // Logout finishes settings and starts the launcher. A launcher built from that intent must
        // stay open with no account.
        assertTrue(settings.isFinishing());
        Intent launcher = shadowOf(settings).getNextStartedActivity();
        assertEquals(StartForDiskActivity.class.getName(), launcher.getComponent().getClassName());
        StartForDiskActivity start = Robolectric.buildActivity(StartForDiskActivity.class, launcher).setup().get();
        assertFalse(start.isFinishing());

        TestSupport.createAccount("5678");
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The row with id rl_advice carries the account-deletion label. Checking its first child's
        // text ensures the right row is clicked.
        ViewGroup deletionRow = settings.findViewById(R.id.rl_advice);
        assertEquals(settings.getString(R.string.account_destroy), ((TextView) deletionRow.getChildAt(0)).getText().toString());
        deletionRow.performClick();
        Intent advice = shadowOf(settings).getNextStartedActivity();
        // The settings row opens AdviceActivity with intent_type 1, and the screen built from that
        // intent runs the deletion.
        assertEquals(1, advice.getIntExtra("intent_type", -1));
        AdviceActivity deletion = Robolectric.buildActivity(AdviceActivity.class, advice).setup().get();
        deletion.findViewById(R.id.action_button).performClick();
        // Deletion shows two dialogs in turn. The first is remembered so the wait can tell when a
        // new one replaces it after asynchronous work, and then the second is confirmed as well.
        Dialog ask = ShadowDialog.getLatestDialog();
        clickPositive();
        waitUntil(() -> ShadowDialog.getLatestDialog() != ask);
        clickPositive();
        assertLoggedOut();
        launcher = shadowOf(deletion).getNextStartedActivity();
        assertEquals(StartForDiskActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(deletion.isFinishing());
    }
}
