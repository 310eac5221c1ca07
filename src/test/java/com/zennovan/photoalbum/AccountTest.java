package com.zennovan.photoalbum;

import static com.zennovan.photoalbum.TestSupport.app;
import static com.zennovan.photoalbum.TestSupport.prefs;
import static com.zennovan.photoalbum.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennovan.photoalbum.activity.AccountActivity;
import com.zennovan.photoalbum.activity.AccountAndSafeActivity;
import com.zennovan.photoalbum.activity.AdviceActivity;
import com.zennovan.photoalbum.activity.BaseActivity;
import com.zennovan.photoalbum.activity.ChangeAppnameActivity;
import com.zennovan.photoalbum.activity.HelpAndFeedbackActivity;
import com.zennovan.photoalbum.activity.MsgBoardActivity;
import com.zennovan.photoalbum.activity.MyFeedBackActivity;
import com.zennovan.photoalbum.activity.NotepadActivity;
import com.zennovan.photoalbum.activity.PhoneNumActivity;
import com.zennovan.photoalbum.activity.SettingActivity;
import com.zennovan.photoalbum.activity.StartForDiskActivity;
import com.zennovan.photoalbum.activity.TransmitActivity;
import com.zennovan.photoalbum.activity.VIPCenterFragmentActivty;
import com.zennovan.photoalbum.activity.WebViewActivity;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.data.LoadInfoForDB;
import com.zennovan.photoalbum.data.NoteInfo;
import com.zennovan.photoalbum.data.UserInfo;
import com.zennovan.photoalbum.dutil.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowToast;

import backend.AppServer;

/** Account tab, app icon and name, settings, web view and notepad. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private AppServer server;
    /**
     * This stays null unless stopServer ran, so tearDown closes it only then.
     */
    private ServerSocket refusing;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // These statics outlive a test within one JVM, so each test sets them again.
        AppConstants.syncFlag = true;
        BaseActivity.initialized = true;
    }

    @After
    public void tearDown() throws IOException {
        // stopServer nulls server, so it is not stopped twice.
        if (server != null) {
            server.stop();
        }
        if (refusing != null) {
            refusing.close();
        }
    }

    /** Stops the backend and keeps its port with a socket that drops every connection. */
    private void stopServer() {
        server.stop();
        server = null;
        // The port stays bound, so the app's requests to it fail instead of reaching another
        // listener.
        refusing = TestSupport.refuseConnections();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Launches left over from earlier screens are cleared, so next() sees only this screen's.
        drain();
        // setup() runs the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent == null ? new Intent(app(), type) : intent).setup().get();
    }

    private static void drain() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        latest().getButton(button).performClick();
        // Idling runs work the dialog click posted before the test asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * This is a depth-first search that returns the first EditText found, or null.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void accountTabShowsServerAccountOnceAndOpensRows() {
        String uid = TestSupport.createAccount("1234");
        // The VIP is not expired on the server, so the tab shows VIP state.
        server.setVipExpired(Integer.parseInt(uid), false);
        UserInfo row = LitePal.findFirst(UserInfo.class);
        // The local quota is set to 1 so the test can see the server's signed value replace it.
        row.setAvailable(1);
        row.update(row.getID());

        AccountActivity account = start(AccountActivity.class, null);
        // The account loads asynchronously; the label is empty until the reply arrives.
        waitUntil(() -> !text(account, R.id.vip_des_text).isEmpty());
        assertEquals("VIP会员", text(account, R.id.vip_des_text));
        assertTrue(text(account, R.id.des2_text).startsWith("已用 "));
        // Progress is 0 because nothing has been used yet.
        assertEquals(0, ((ProgressBar) account.findViewById(R.id.vip_progress_bar)).getProgress());
        assertEquals(View.VISIBLE, account.findViewById(R.id.renew_layout).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.ad_image).getVisibility());
        // the signed quota was stored (100 MB for a VIP, nothing used)
        assertEquals(100L * 1024 * 1024, LitePal.findFirst(UserInfo.class).getAvailable());
        assertEquals(1, prefs().getInt(AppConstants.keyUserVip, 0));

        // the one-time dialog: shown again after "hide app" until the phone binding was started too
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The flag is already false while this first dialog is still showing.
        assertFalse(prefs().getBoolean("show_bind_phone_dialog", true));
        dialog.findViewById(R.id.change_name_button).performClick();
        ShadowActivity.IntentForResult req = shadowOf(account).getNextStartedActivityForResult();
        // Request code 113 belongs to the app-name screen.
        assertEquals(113, req.requestCode);
        assertEquals(ChangeAppnameActivity.class.getName(), req.intent.getComponent().getClassName());
        // Cancelling that screen brings up a new dialog instance.
        shadowOf(account).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        again.findViewById(R.id.bind_phone_button).performClick();
        req = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(PhoneNumActivity.class.getName(), req.intent.getComponent().getClassName());
        shadowOf(account).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        // Returning from phone binding shows no further dialog.
        assertSame(again, ShadowDialog.getLatestDialog());

        // a later visit does not show it
        AccountActivity later = start(AccountActivity.class, null);
        waitUntil(() -> !text(later, R.id.vip_des_text).isEmpty());
        // The same dialog instance means the later visit opened none.
        assertSame(again, ShadowDialog.getLatestDialog());

        later.findViewById(R.id.real_name_layout).performClick();
        Intent i = next(later);
        assertEquals(AccountAndSafeActivity.class.getName(), i.getComponent().getClassName());
        // The default is true, so passing requires the extra to be written as false.
        assertFalse(i.getBooleanExtra("intent_has_fake_account", true));
        later.findViewById(R.id.account_header).performClick();
        i = next(later);
        assertEquals(VIPCenterFragmentActivty.class.getName(), i.getComponent().getClassName());
        // The default is 0, so the 1 must come from the intent.
        assertEquals(1, i.getIntExtra("intent_buy_type", 0));
        later.findViewById(R.id.notepad_layout).performClick();
        assertEquals(NotepadActivity.class.getName(), next(later).getComponent().getClassName());
        later.findViewById(R.id.help_layout).performClick();
        i = next(later);
        assertEquals(HelpAndFeedbackActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(server.baseUrl() + "file/help.html", i.getStringExtra("intent_url"));
        later.findViewById(R.id.setting_layout).performClick();
        assertEquals(SettingActivity.class.getName(), next(later).getComponent().getClassName());
    }

    @Test
    public void accountTabWithoutServerOffersVipAndKeepsTheDialog() {
        TestSupport.createAccount("1234");
        // The server is stopped before the screen opens, so its fetch fails.
        stopServer();
        Dialog before = ShadowDialog.getLatestDialog();
        AccountActivity account = start(AccountActivity.class, null);
        waitUntil(() -> !text(account, R.id.vip_des_text).isEmpty());
        assertEquals(account.getString(R.string.vip_create), text(account, R.id.vip_des_text));
        assertEquals(View.VISIBLE, account.findViewById(R.id.bind_phone_icon).getVisibility());
        assertSame(before, ShadowDialog.getLatestDialog());
        // The pref is untouched offline, so an online visit will still show the dialog.
        assertFalse(prefs().contains("show_bind_phone_dialog"));
    }

    @Test
    public void changeAppIconEnablesOnlyTheChosenAlias() {
        // The saved launcher is the disk-style entry, which must end up disabled.
        prefs().edit().putString("launcher_classname", StartForDiskActivity.class.getName()).commit();
        ChangeAppnameActivity screen = start(ChangeAppnameActivity.class, null);
        assertTrue(prefs().getBoolean("change_app_click", false));
        ListView list = screen.findViewById(R.id.listView_app_name);
        // There are 14 icon choices.
        assertEquals(14, list.getCount());
        TextView save = screen.findViewById(R.id.action_button);
        // Save stays disabled until a row is picked.
        assertFalse(save.isEnabled());
        // Position 7 maps to LuncherActivity8, as asserted below.
        list.performItemClick(null, 7, 7);
        save.performClick();

        PackageManager pm = app().getPackageManager();
        String pkg = app().getPackageName();
        String chosen = pkg + ".activity.LuncherActivity8";
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(pkg, chosen)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(pkg, pkg + ".activity.LuncherActivity")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(pkg, StartForDiskActivity.class.getName())));
        assertEquals(chosen, prefs().getString("launcher_classname", ""));
        // This icon gives lock type 1; the disk-style pick at position 2 gives 0.
        assertEquals(1, prefs().getInt(AppConstants.keyLockType, 0));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        // back to a disk-style icon: lock type 0
        screen = start(ChangeAppnameActivity.class, null);
        ((ListView) screen.findViewById(R.id.listView_app_name)).performItemClick(null, 2, 2);
        screen.findViewById(R.id.action_button).performClick();
        assertEquals(0, prefs().getInt(AppConstants.keyLockType, 1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(pkg, chosen)));
    }

    @Test
    public void settingsCacheSwitchesUpdatePagesAndShare() throws Exception {
        TestSupport.createAccount("1234");
        new File(app().getFilesDir(), "a.bin").createNewFile();
        // A 5000-byte cache file makes the shown size non-empty.
        java.nio.file.Files.write(new File(app().getCacheDir(), "c.bin").toPath(), new byte[5000]);
        LoadInfoForDB done = new LoadInfoForDB();
        // Clear cache removes the status 6 row and keeps the status 3 row.
        done.setStatus(6);
        done.save();
        LoadInfoForDB paused = new LoadInfoForDB();
        paused.setStatus(3);
        paused.save();

        Intent intent = new Intent(app(), SettingActivity.class).putExtra("ShareSubject", "相册").putExtra("ShareUrl", "http://s/");
        SettingActivity settings = start(SettingActivity.class, intent);
        assertEquals("V1.0", text(settings, R.id.version_txt));
        assertFalse(text(settings, R.id.cache_size_txt).isEmpty());

        // clear cache: confirm, then the finished transfers go and the unfinished stay
        settings.findViewById(R.id.rl_clear_cache).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> settings.getString(R.string.cache_cleared).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(app().getCacheDir(), "c.bin").exists());
        assertEquals(1, LitePal.count(LoadInfoForDB.class));
        assertEquals(3, LitePal.findFirst(LoadInfoForDB.class).getStatus());
        // The size label is blanked after clearing.
        assertEquals("", text(settings, R.id.cache_size_txt));
        assertTrue(TransmitActivity.needsReload);

        // delete originals: on after confirming, off at once
        settings.findViewById(R.id.rl_pic_del).performClick();
        // Negative leaves the option off.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("is_del_pic", false));
        settings.findViewById(R.id.rl_pic_del).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("is_del_pic", false));
        settings.findViewById(R.id.rl_pic_del).performClick();
        // Turning the option off needs no confirmation.
        assertFalse(prefs().getBoolean("is_del_pic", true));

        // open shoot with camera and microphone granted: on, with a tip
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The permissions were granted first, so the click turns it on without a request.
        settings.findViewById(R.id.rl_open_shoot).performClick();
        assertTrue(prefs().getBoolean("is_open_shoot", false));
        assertEquals(settings.getString(R.string.open_shoot_tip), shadowOf(latest()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        settings.findViewById(R.id.rl_open_shoot).performClick();
        assertFalse(prefs().getBoolean("is_open_shoot", true));

        // update check: up to date, then a newer release offered with its download page
        settings.findViewById(R.id.rl_update_check).performClick();
        waitUntil(() -> settings.getString(R.string.update_checker_latest).equals(ShadowToast.getTextOfLatestToast()));
        server.setLatestVersion(2, "2.0", "修复问题", "http://dl.example/app.apk");
        Dialog before = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.rl_update_check).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals("修复问题", shadowOf(latest()).getMessage().toString());
        // Queued launches are cleared so next() returns the download intent from the click.
        drain();
        click(DialogInterface.BUTTON_POSITIVE);
        Intent i = next(settings);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://dl.example/app.apk", i.getDataString());

        settings.findViewById(R.id.rl_aboutus).performClick();
        // The about page URL is fixed, not taken from the test server.
        assertEquals("http://vaultapp.example/our.html", next(settings).getStringExtra("intent_url"));
        settings.findViewById(R.id.rl_yhxy).performClick();
        assertTrue(next(settings).getStringExtra("intent_url").endsWith("rule_yh.html"));
        settings.findViewById(R.id.rl_yszc).performClick();
        assertTrue(next(settings).getStringExtra("intent_url").endsWith("rule_ys.html"));
        settings.findViewById(R.id.rl_rate).performClick();
        assertEquals("market://details?id=" + app().getPackageName(), next(settings).getDataString());
        settings.findViewById(R.id.rl_share).performClick();
        Intent send = next(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("相册  http://s/", send.getStringExtra(Intent.EXTRA_TEXT));

        stopServer();
        settings.findViewById(R.id.rl_update_check).performClick();
        waitUntil(() -> settings.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void webViewLoadsWithAgentAndBridgeOpensScreens() throws Exception {
        String uid = TestSupport.createAccount("1234");
        String helpPage = server.baseUrl() + "file/help.html"; // the account's help address (Url2)
        Intent intent = new Intent(app(), HelpAndFeedbackActivity.class).putExtra("intent_url", helpPage);
        HelpAndFeedbackActivity help = start(HelpAndFeedbackActivity.class, intent);
        WebView web = help.findViewById(R.id.webview);
        assertEquals(helpPage, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith("/ddtdyy/" + uid + "/"
                + StringUtils.encode("YOUR_TOKEN_SALT" + uid)));
        // a link to another site: the user id and token stay with the app's server
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://help.example/faq"));
        // Returning false lets the WebView load the other site itself, and the agent drops the
        // account suffix.
        assertFalse(web.getSettings().getUserAgentString().contains("/ddtdyy/"));

        // a page's prompt dismissed by a touch outside answers the page as cancelled
        JsPromptResult prompt = ShadowJsPromptResult.newInstance();
        // The prompt goes through the chrome client as the page would trigger it.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, helpPage, "名字", "", prompt);
        // cancel() stands for a touch outside the dialog.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(prompt).wasCancelled());

        help.findViewById(R.id.action_button).performClick();
        assertEquals(MyFeedBackActivity.class.getName(), next(help).getComponent().getClassName());
        help.findViewById(R.id.feedbackLayout).performClick();
        assertEquals(AdviceActivity.class.getName(), next(help).getComponent().getClassName());

        // The bridge is reached by reflection because its class is seen only as Object here.
        Object bridge = shadowOf(web).getJavascriptInterface("TDYYWebView");
        call(bridge, "MsBoard");
        assertEquals(MsgBoardActivity.class.getName(), next(help).getComponent().getClassName());
        call(bridge, "MsSend");
        assertEquals(AdviceActivity.class.getName(), next(help).getComponent().getClassName());
        call(bridge, "MsVip");
        assertEquals(VIPCenterFragmentActivty.class.getName(), next(help).getComponent().getClassName());
        Method share = bridge.getClass().getMethod("MsShare", String.class, String.class);
        share.setAccessible(true);
        share.invoke(bridge, "标题", "内容");
        Intent send = next(help).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("标题  内容", send.getStringExtra(Intent.EXTRA_TEXT));

        WebViewActivity plain = start(WebViewActivity.class,
                new Intent(app(), WebViewActivity.class).putExtra("intent_url", "x.example/faq"));
        assertEquals("http://x.example/faq", shadowOf((WebView) plain.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private static void call(Object bridge, String name) throws Exception {
        Method m = bridge.getClass().getMethod(name);
        m.setAccessible(true);
        m.invoke(bridge);
    }

    /** Writes text into the open note dialog and presses the given button. */
    private static void noteDialog(NotepadActivity pad, String content, int button) {
        // Idling lets the dialog opened by the click show before latest() reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog d = latest();
        if (content != null) {
            findEdit(d.getWindow().getDecorView()).setText(content);
        }
        d.getButton(button).performClick();
    }

    @Test
    public void notepadPagesAddsEditsAndDeletes() {
        TestSupport.createAccount("1234");
        NotepadActivity pad = start(NotepadActivity.class, null);
        ListView list = pad.findViewById(R.id.list);
        // 21 notes is one more than a page of 20.
        for (int n = 1; n <= 21; n++) {
            int count = list.getAdapter().getCount();
            pad.findViewById(R.id.title_icon).performClick();
            noteDialog(pad, "记事 " + n, DialogInterface.BUTTON_POSITIVE);
            // The count is captured before the click so the wait sees the new row.
            waitUntil(() -> list.getAdapter().getCount() == count + 1);
        }
        // a new screen loads the first page (20), the footer loads the rest
        NotepadActivity pad2 = start(NotepadActivity.class, null);
        ListView list2 = pad2.findViewById(R.id.list);
        // 22 is the first page of 20 notes plus the header and footer rows.
        waitUntil(() -> list2.getCount() == 22);
        // Position 1 is the first note, after the header; the newest note comes first.
        assertEquals("记事 21", ((NoteInfo) list2.getItemAtPosition(1)).getContent());
        pad2.findViewById(R.id.xlist_footer_text).performClick();
        waitUntil(() -> list2.getCount() == 23);
        pad2.findViewById(R.id.xlist_footer_text).performClick();
        // A tap that finds no more notes shows the toast and hides the footer.
        waitUntil(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, pad2.findViewById(R.id.xlist_footer_text).getVisibility());
        assertEquals(23, list2.getCount());

        // edit the first row in place
        list2.performItemClick(null, 1, 1);
        noteDialog(pad2, "改过的记事", DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "改过的记事".equals(((NoteInfo) list2.getItemAtPosition(1)).getContent()));
        assertEquals(23, list2.getCount());
        // delete by tap, then by long press
        list2.performItemClick(null, 1, 1);
        // The neutral button deletes the note.
        noteDialog(pad2, null, DialogInterface.BUTTON_NEUTRAL);
        waitUntil(() -> list2.getCount() == 22);
        // Deleting note 21 leaves note 20 first.
        assertEquals("记事 20", ((NoteInfo) list2.getItemAtPosition(1)).getContent());
        // A long press asks for confirmation before deleting.
        list2.getOnItemLongClickListener().onItemLongClick(list2, null, 1, 1);
        click(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> list2.getCount() == 21);

        // a note added on the other screen shows here after pulling the list down (page 0 again)
        int count = list.getAdapter().getCount();
        // The note is added through the first screen; the second learns of it only by refreshing.
        pad.findViewById(R.id.title_icon).performClick();
        noteDialog(pad, "别处的记事", DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> list.getAdapter().getCount() == count + 1);
        list2.setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Each move opens the header by half its travel: 100 px, then 150 more, past the 56 dp
        // threshold. UP then starts the refresh.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_UP, 500}}) {
            list2.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
        }
        // Page 0 is reloaded: 19 kept notes plus the new one make 20 notes, plus the header and
        // footer gives 22.
        waitUntil(() -> list2.getCount() == 22 && "别处的记事".equals(((NoteInfo) list2.getItemAtPosition(1)).getContent()));
    }
}
