/*
 * Drives the two launcher start screens under Robolectric and checks what each launch saves in
 * shared preferences and which screen it then starts. The disk entry and a calculator-style alias
 * each record their launcher class name and a lock type as soon as they are created. Both then
 * show the agreement dialog until it is accepted. Once agreement and a password are stored, a disk
 * launch goes straight to the password pad, and a calculator launch goes to the calculator after
 * agreeing. The last test covers the start screen's agreement checkbox, its shake-and-tip warning,
 * its two buttons and the two links in the agreement text.
 */
package com.zennovan.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.zennovan.photoalbum.activity.CalcActivity;
import com.zennovan.photoalbum.activity.CipherDiskActivity;
import com.zennovan.photoalbum.activity.PhoneNumActivity;
import com.zennovan.photoalbum.activity.StartForCalcActivity;
import com.zennovan.photoalbum.activity.StartForDiskActivity;
import com.zennovan.photoalbum.activity.WebViewActivity;
import com.zennovan.photoalbum.dapplication.AppConstants;

/** Launch through the launcher entries, the agreement dialog and the start screen. */
@RunWith(RobolectricTestRunner.class)
public class LockLaunchTest {

    /**
     * Clicks the view with the given id inside the most recently shown dialog, after first failing
     * if that dialog is not showing. It returns the dialog so the caller can check whether the
     * click dismissed it.
     */
    private static Dialog clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        return dialog;
    }

    /**
     * Pops the next intent the activity started and returns its target class name. When nothing
     * was started, getNextStartedActivity gives null and getComponent throws, so use this only
     * where a start is expected.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void diskLauncherAsksAgreementThenOpensPasswordPad() {
        // first start: the agreement dialog; disagreeing closes the app and saves nothing
        Activity first = Robolectric.buildActivity(StartForDiskActivity.class).setup().get();
        // Creating the activity already records which launcher class started it, and lock type 0
        // for the disk entry, before the dialog gets any answer.
        assertEquals(StartForDiskActivity.class.getName(), TestSupport.prefs().getString("launcher_classname", ""));
        assertEquals(0, TestSupport.prefs().getInt(AppConstants.keyLockType, -1));
        // Disagreeing must dismiss the dialog and also finish the activity.
        assertFalse(clickInDialog(R.id.tv_disagree).isShowing());
        assertTrue(first.isFinishing());
        // The agreement flag stays unset, so the next launch asks again.
        assertFalse(TestSupport.prefs().getBoolean("key_is_agreement", false));

        // agreeing is saved; without a password the start screen stays
        Activity second = Robolectric.buildActivity(StartForDiskActivity.class).setup().get();
        clickInDialog(R.id.tv_agree);
        assertTrue(TestSupport.prefs().getBoolean("key_is_agreement", false));
        // With agreement but no password, the start screen itself must stay open.
        assertFalse(second.isFinishing());
        // Agreeing alone must not start any other screen.
        assertNull(shadowOf(second).getNextStartedActivity());

        // with a stored password it opens the password pad at once, without asking again
        TestSupport.prefs().edit().putString(AppConstants.keyLocalPwd, "x").commit();
        // Only the presence of a stored password matters here; its value is never checked.
        Activity third = Robolectric.buildActivity(StartForDiskActivity.class).setup().get();
        // The latest dialog is the one from an earlier launch. If this launch had asked again, a
        // new dialog would be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(CipherDiskActivity.class.getName(), nextStarted(third));
        assertTrue(third.isFinishing());
    }

    @Test
    public void calcAliasWithStoredPasswordForwardsToCalculatorOnAgree() {
        // The password is stored before launch, so the agreement dialog is the only step between
        // the alias and the calculator.
        TestSupport.prefs().edit().putString(AppConstants.keyLocalPwd, "x").commit();
        // launched through a calculator-style launcher alias
        String alias = TestSupport.app().getPackageName() + ".activity.LuncherActivity7";
        // The launch intent names the alias, and the alias name is what gets saved as the launcher
        // class, not StartForCalcActivity.
        Activity start = Robolectric.buildActivity(StartForCalcActivity.class,
                new Intent().setClassName(TestSupport.app(), alias)).setup().get();
        assertEquals(alias, TestSupport.prefs().getString("launcher_classname", ""));
        // The calculator alias records lock type 1, against 0 for the disk entry.
        assertEquals(1, TestSupport.prefs().getInt(AppConstants.keyLockType, -1));
        // Even with a stored password, nothing starts until the user agrees.
        assertNull(shadowOf(start).getNextStartedActivity());
        clickInDialog(R.id.tv_agree);
        assertEquals(CalcActivity.class.getName(), nextStarted(start));
        assertTrue(start.isFinishing());
    }

    @Test
    public void startScreenNeedsAgreementBoxAndOpensLinks() {
        // Agreement is already given, so no dialog appears and the start screen itself is under
        // test.
        TestSupport.prefs().edit().putBoolean("key_is_agreement", true).commit();
        Activity start = Robolectric.buildActivity(StartForDiskActivity.class).setup().get();
        ImageView check = start.findViewById(R.id.check_icon);
        TextView agreement = start.findViewById(R.id.tv_agreement);

        // a button while unchecked: nothing opens, the bar shakes and then the tip shows
        start.findViewById(R.id.btn_phone_num).performClick();
        // With the box unchecked, the phone button must not start anything.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertTrue(start.findViewById(R.id.rl_bottom_bar).getAnimation() != null);
        // 700 ms of main-looper time must be enough for the shake to finish and the tip popup to
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tip != null && tip.isShowing());
        // A further 2100 ms, 2800 ms in all, must be enough for the tip to hide itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(tip.isShowing());

        // the bar and the agreement text toggle the box
        start.findViewById(R.id.rl_bottom_bar).performClick();
        // The drawable is compared by its raw resource id. The bar click and the text click must
        // each switch the icon to the other id.
        assertEquals(0x7f0700ac, shadowOf(check.getDrawable()).getCreatedFromResId());
        agreement.performClick();
        assertEquals(0x7f0700ad, shadowOf(check.getDrawable()).getCreatedFromResId());
        // Three clicks starting from unchecked leave the box checked, which the button checks
        // below need.
        agreement.performClick();

        // checked: "set password" (the cipher-disk button) opens the pad in mode 0, the phone
        // button the phone recovery
        start.findViewById(R.id.btn_cipherdisk).performClick();
        Intent pad = shadowOf(start).getNextStartedActivity();
        assertEquals(CipherDiskActivity.class.getName(), pad.getComponent().getClassName());
        // The pad is opened in mode 0, and the phone screen further down in mode 2, both passed
        // through the intent_type extra.
        assertEquals(0, pad.getIntExtra("intent_type", -1));
        start.findViewById(R.id.btn_phone_num).performClick();
        Intent phone = shadowOf(start).getNextStartedActivity();
        assertEquals(PhoneNumActivity.class.getName(), phone.getComponent().getClassName());
        assertEquals(2, phone.getIntExtra("intent_type", -1));

        // the two links of the agreement text: user agreement, then privacy policy
        Spanned text = (Spanned) agreement.getText();
        // Exactly two clickable spans are expected, found over the whole text.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] pages = new String[2];
        // The spans are not assumed to come in any order, so each link is identified by the text
        // it covers.
        for (ClickableSpan link : links) {
            // Calling onClick directly runs the same navigation a tap on the link would, and each
            // one must start the web view screen.
            link.onClick(agreement);
            Intent web = shadowOf(start).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            String linked = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            // The span covering the first title string fills slot 0, and any other span fills slot
            // 1.
            pages[linked.equals("《用户协议》") ? 0 : 1] = web.getStringExtra("intent_url");
        }
        assertEquals("http://docs.vaultapp.example/rule_yh.html", pages[0]);
        assertEquals("http://docs.vaultapp.example/rule_ys.html", pages[1]);
    }
}
