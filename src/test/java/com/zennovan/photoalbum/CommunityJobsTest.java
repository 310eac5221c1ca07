/*
 * Drives the app's community screens under Robolectric against an AppServer started for each test:
 * message board paging, posting and admin deletion, feedback, VIP ordering through Alipay and
 * WeChat, the ad splash, the colour picker and the crash report. Each test builds screens with
 * Robolectric.buildActivity, acts through clicks, dialogs and popup windows, and polls with
 * TestSupport.waitUntil because server replies arrive asynchronously. The private call helper
 * signs requests the way the app does, so tests can seed or read server state directly. setUp
 * creates the account whose id every test reuses, and tearDown resets the static Alipay answer and
 * stops the server.
 */
package com.zennovan.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zennovan.photoalbum.activity.AdviceActivity;
import com.zennovan.photoalbum.activity.GuideActivity;
import com.zennovan.photoalbum.activity.MsgBoardActivity;
import com.zennovan.photoalbum.activity.MyFeedBackActivity;
import com.zennovan.photoalbum.activity.PickColorActivity;
import com.zennovan.photoalbum.activity.VIPCenterFragmentActivty;
import com.zennovan.photoalbum.activity.WebViewActivity;
import com.zennovan.photoalbum.adapter.VipAdapter;
import com.zennovan.photoalbum.adapter.base.SimpleListAdapter;
import com.zennovan.photoalbum.data.MsgBoardInfo;
import com.zennovan.photoalbum.data.UserInfo;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.TokenUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import backend.AppServer;

/**
 * Community jobs: message board, feedback, VIP purchase, ad splash, skin colour and crash report,
 * each run from its screen against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {
    /**
     * Server started fresh in setUp and stopped in tearDown, so no state carries between tests.
     */
    private AppServer server;
    /**
     * User id of the account made in setUp, kept as a string because the request maps and crash
     * log prefix use it as text.
     */
    private String uid;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        uid = TestSupport.createAccount("1357");
    }

    @After
    public void tearDown() {
        // answerPaidForTest is static, so a paid answer set by the VIP test would leak into later
        // tests unless it is put back to false here.
        PayTask.answerPaidForTest(false);
        server.stop();
    }

    @Test
    public void boardPagesPostsAndOnlyAdminDeletes() throws Exception {
        // Twenty-one messages is one more than the 20 the first page shows, so a second page with
        // exactly one entry exists.
        for (int i = 0; i < 21; i++) {
            call("XMAddMessage.ashx", "content", "留言" + i);
        }
        MsgBoardActivity board = Robolectric.buildActivity(MsgBoardActivity.class).setup().get();
        ListView list = board.findViewById(R.id.list);
        SimpleListAdapter<MsgBoardInfo> items = items(list);
        TestSupport.waitUntil(() -> items.getCount() == 20);
        // The newest message comes first, so the last one posted (index 20) heads page 0.
        assertEquals("留言20", items.getItems().get(0).getContent());
        // a row reused for a reply without a colour shows it in the default colour
        items.getItems().get(0).setReplyContent("已处理");
        items.getItems().get(0).setReplyColor("#ff0000");
        items.getItems().get(1).setReplyContent("已处理");
        // Row 0 is built with a red reply colour, then handed back as convertView for row 1, whose
        // reply has no colour; the adapter must reset the colour rather than keep the red.
        View row = items.getView(0, null, list);
        items.getView(1, row, list);
        assertEquals(board.getColor(R.color.text_sub),
                ((TextView) row.findViewById(R.id.txtReplyContent)).getCurrentTextColor());
        // the footer loads page 1
        board.findViewById(R.id.xlist_footer_text).performClick();
        // Page 1 adds the single remaining message, 20 + 1 = 21, and it is the oldest, so it lands
        // last.
        TestSupport.waitUntil(() -> items.getCount() == 21);
        assertEquals("留言0", items.getItems().get(20).getContent());

        // the pen posts a message, which goes on top
        ShadowAlertDialog.reset();
        board.findViewById(R.id.title_icon).performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("新留言");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> items.getCount() == 22);
        assertEquals("新留言", items.getItems().get(0).getContent());

        // not an admin: a long press offers nothing
        ShadowAlertDialog.reset();
        longPress(list, 1);
        // The listener still runs, but no dialog must appear for a user who is not an admin.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // an admin deletes by long press
        server.setAdmin(Integer.parseInt(uid), true);
        board = Robolectric.buildActivity(MsgBoardActivity.class).setup().get();
        ListView adminList = board.findViewById(R.id.list);
        SimpleListAdapter<MsgBoardInfo> adminItems = items(adminList);
        TestSupport.waitUntil(() -> adminItems.getCount() == 20);
        // The list has a header wrapper, and this long press removes the message posted with the
        // pen: after deletion the server's first entry is the older top message again.
        longPress(adminList, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> adminItems.getCount() == 19);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Reads page 0 straight from the server to confirm the deletion there, not only in the
        // adapter.
        JSONObject first = call("XMGetMessageList.ashx", "pagenum", "0");
        assertEquals("留言20", first.getJSONArray("result").getJSONObject(0).getString("Content"));
    }

    @Test
    public void feedbackIsSentAnsweredAndListed() throws Exception {
        MyFeedBackActivity mine = Robolectric.buildActivity(MyFeedBackActivity.class).setup().get();
        ListView list = mine.findViewById(R.id.listView);
        // Unlike the board, this list's adapter is not wrapped in a header adapter, so it is cast
        // as is.
        SimpleListAdapter<MsgBoardInfo> items = (SimpleListAdapter<MsgBoardInfo>) list.getAdapter();
        mine.findViewById(R.id.title_icon).performClick();
        Intent open = shadowOf(mine).getNextStartedActivity();
        assertEquals(AdviceActivity.class.getName(), open.getComponent().getClassName());

        AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class, open).setup().get();
        TextView send = advice.findViewById(R.id.action_button);
        // Send stays disabled until both the content and the phone fields hold text.
        assertFalse(send.isEnabled());
        ((EditText) advice.findViewById(R.id.input_content)).setText("相册打不开");
        ((EditText) advice.findViewById(R.id.input_phone)).setText("13800000000");
        assertTrue(send.isEnabled());
        ShadowAlertDialog.reset();
        send.performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("感谢您的反馈，我们会尽快处理", shadowOf(reply).getMessage().toString());
        reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's finish call run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(advice.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(advice).getResultCode());

        // the list reloads on the result
        assertEquals(0, items.getCount());
        // Hands the result to the list screen as the finished AdviceActivity would, which triggers
        // the reload.
        shadowOf(mine).receiveResult(open, Activity.RESULT_OK, null);
        TestSupport.waitUntil(() -> items.getCount() == 1);
        assertEquals("相册打不开", items.getItems().get(0).getContent());
    }

    @Test
    public void vipPlansLoadAndOrdersStayUnpaidUntilTheTestPays() throws Exception {
        // Shadows the field with the numeric form that the server's order and admin methods take.
        int uid = Integer.parseInt(this.uid);
        // Quota before any purchase; an unpaid order must leave it unchanged.
        long freeKb = LitePal.findFirst(UserInfo.class).getAvailable();
        VIPCenterFragmentActivty vip = Robolectric.buildActivity(VIPCenterFragmentActivty.class,
                new Intent().putExtra("intent_buy_type", 1)).setup().get();
        // Fragment 0 holds the VIP plans and fragment 1 the SVIP plans, each with its own list.
        ListView vipList = vip.fragments.get(0).getView().findViewById(R.id.list_visibility);
        ListView svipList = vip.fragments.get(1).getView().findViewById(R.id.list_visibility);
        // Both lists fill asynchronously and each must show three plans before choosing one.
        TestSupport.waitUntil(() -> plans(vipList).getCount() == 3 && plans(svipList).getCount() == 3);
        assertEquals("103", plans(vipList).getItems().get(1).getVipID());
        assertEquals("212", plans(svipList).getItems().get(2).getVipID());
        assertEquals(View.VISIBLE, vip.findViewById(R.id.f_tab_container).getVisibility());

        // Alipay: the order is made, the stand-in answers unpaid, nothing changes
        vipList.performItemClick(null, 2, 0);
        pay(vipList, R.id.btn_pay_ali);
        TestSupport.waitUntil(() -> server.lastOrderId(uid) != null);
        String first = server.lastOrderId(uid);
        // Without settle, the unpaid reply might not yet have reached the main thread, and the
        // isFinishing check would prove nothing.
        settle();
        assertFalse(vip.isFinishing());
        // WeChat: a second order, but no WeChat app here
        pay(vipList, R.id.btn_pay_wx);
        // A new last order id shows the WeChat attempt still created a server order before the app
        // found no WeChat app.
        TestSupport.waitUntil(() -> !first.equals(server.lastOrderId(uid)));
        TestSupport.waitUntil(() -> vip.getString(R.string.weixin_not_detected).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertFalse(vip.isFinishing());
        // Two orders and neither paid, so the quota is exactly the starting value.
        assertEquals(freeKb, LitePal.findFirst(UserInfo.class).getAvailable());

        // the test's own call makes Alipay pay; the server hears of the paid order
        PayTask.answerPaidForTest(true);
        // Saved so the loop below can spot the third order by its id changing.
        String second = server.lastOrderId(uid);
        svipList.performItemClick(null, 3, 0);
        pay(svipList, R.id.btn_pay_ali);
        // the order is paid on the server before the app hears back (the main looper is not run)
        for (int i = 0; i < 500 && second.equals(server.lastOrderId(uid)); i++) {
            Thread.sleep(20);
        }
        // markOrderPaid returns true only for a known order; it is called before the main looper
        // runs so the app's later check finds the order already paid.
        assertTrue(server.markOrderPaid(server.lastOrderId(uid)));
        TestSupport.waitUntil(vip::isFinishing);
        assertEquals(vip.getString(R.string.toast_purchase_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());
        // 1024L * 1024 * 1024 = 1073741824, the quota value expected once the paid plan is
        // applied.
        TestSupport.waitUntil(() -> LitePal.findFirst(UserInfo.class).getAvailable() == 1024L * 1024 * 1024);
        assertNotEquals(freeKb, LitePal.findFirst(UserInfo.class).getAvailable());
    }

    @Test
    public void adSplashShowsTheImageAndClosesOrOpensItsPage() throws Exception {
        // The ad image must be fetchable over HTTP, so it is uploaded to the test server first.
        String pic = storeImage("ad.png");
        Intent start = new Intent().putExtra("intent_adv_pic", pic).putExtra("intent_url", "http://vendor.example/ad.html");
        // frames come only as the clock is advanced, so the ad's animation can be watched
        ShadowChoreographer.setPaused(true);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, start).setup().get();
        ImageView image = guide.findViewById(R.id.adImageView);
        waitWithFrames(() -> image.getDrawable() != null);
        // 2000 ms of frames (125 steps of 16 ms) is too soon for the splash to close.
        runFrames(2000);
        assertFalse(guide.isFinishing());
        // Another 1500 ms runs 94 steps, 1504 ms, bringing the total to 3504 ms, by which time the
        // splash has finished by itself.
        runFrames(1500);
        assertTrue(guide.isFinishing());

        // A second splash is built from the same intent so the tap can be tested before any
        // timeout.
        GuideActivity tapped = Robolectric.buildActivity(GuideActivity.class, start).setup().get();
        ImageView image2 = tapped.findViewById(R.id.adImageView);
        waitWithFrames(() -> image2.getDrawable() != null);
        assertFalse(tapped.isFinishing());
        image2.performClick();
        // A tap finishes the splash at once and starts the web page carrying the same URL extra.
        assertTrue(tapped.isFinishing());
        Intent page = shadowOf(tapped).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://vendor.example/ad.html", page.getStringExtra("intent_url"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void colourWheelRecoloursAndSavesTheSwatch() {
        PickColorActivity pick = Robolectric.buildActivity(PickColorActivity.class).setup().get();
        TextView third = pick.findViewById(R.id.tv_color_3);
        // The swatch background is a ColorDrawable, so its colour can be read directly.
        int before = ((ColorDrawable) third.getBackground()).getColor();
        third.performClick();
        assertEquals(View.VISIBLE, pick.findViewById(R.id.iv_checkmark_3).getVisibility());
        View wheel = pick.findViewById(R.id.cpv_color);
        // Half the measured width is the wheel's centre on both axes, assuming a square view.
        float r = wheel.getMeasuredWidth() / 2f;
        // The gesture starts at the centre and ends half a radius to the right, which must land on
        // a different colour.
        touch(wheel, MotionEvent.ACTION_DOWN, r, r);
        touch(wheel, MotionEvent.ACTION_MOVE, r + r / 2, r);
        touch(wheel, MotionEvent.ACTION_UP, r + r / 2, r);
        int picked = ((ColorDrawable) third.getBackground()).getColor();
        assertNotEquals(before, picked);
        // The top byte of an ARGB int is alpha; 255 means the picked colour is fully opaque.
        assertEquals(255, picked >>> 24);

        pick.findViewById(R.id.action_button).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // Saving writes the swatch under its own key and as the current custom colour.
        assertEquals(picked, TestSupport.prefs().getInt("skinPickColor3", 0));
        assertEquals(picked, TestSupport.prefs().getInt("skinCustomColor", 0));
        // the saved colour is the selected swatch next time
        PickColorActivity again = Robolectric.buildActivity(PickColorActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.iv_checkmark_3).getVisibility());
    }

    @Test
    public void uncaughtExceptionPostsTheCrashReport() throws Exception {
        // the handler MyApplication registers ends with System.exit: refuse the exit for this test
        SecurityManager keep = System.getSecurityManager();
        // Every permission check passes except exit, so only System.exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here makes System.exit return by exception instead of stopping the test
                // JVM.
                throw new SecurityException("no exit in tests");
            }
        });
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("相册崩溃");
            });
            // The thread dies with an uncaught exception, which hands it to the app's default
            // handler; join waits for that handler to finish on this thread.
            crashing.start();
            crashing.join();
            // The report is posted over HTTP, so the test waits for the server to record it before
            // restoring the manager.
            TestSupport.waitUntil(() -> !server.crashLogs().isEmpty());
        } finally {
            System.setSecurityManager(keep);
        }
        List<String> logs = server.crashLogs();
        assertEquals(1, logs.size());
        // A report starts with userid=<id> and a space, then carries the exception line and
        // version info.
        assertTrue(logs.get(0), logs.get(0).startsWith("userid=" + uid + " "));
        assertTrue(logs.get(0).contains("java.lang.IllegalStateException: 相册崩溃"));
        assertTrue(logs.get(0).contains("versionName="));
    }

    @SuppressWarnings("unchecked")
    private static SimpleListAdapter<MsgBoardInfo> items(ListView list) {
        return (SimpleListAdapter<MsgBoardInfo>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static void longPress(ListView list, int position) {
        // Calls the listener directly with a null view, so the listener must work from the
        // position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    private static VipAdapter plans(ListView list) {
        return (VipAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Taps the footer's pay button, then a method in the pay menu. */
    private static void pay(ListView list, int method) {
        HeaderViewListAdapter all = (HeaderViewListAdapter) list.getAdapter();
        // The pay footer is the last position of the wrapped adapter, after the plan rows.
        View footer = all.getView(all.getCount() - 1, null, list);
        footer.findViewById(R.id.tv_pay_button).performClick();
        // The pay menu opens as a popup window, found through the application shadow and clicked
        // by the given button id.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(method).performClick();
    }

    /** Lets the payer's worker thread answer and its reply reach the main thread. */
    private static void settle() throws InterruptedException {
        // Half a second of real time lets the payment worker thread reply before the main looper
        // is drained.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits as TestSupport.waitUntil does, letting the clock run 1 ms a turn so frames come slowly. */
    private static void waitWithFrames(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 750 turns: up to 750 ms on the Android clock and about 15 seconds of real time.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the clock run for ms, frame by frame. */
    private static void runFrames(int ms) {
        // Steps of 16 ms, roughly one frame each; the last step may overshoot, so 1500 runs as
        // 1504.
        for (int t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and 0 is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycling returns the event to MotionEvent's pool after dispatch.
        event.recycle();
    }

    /** Calls an endpoint as this user, as the app signs its requests; returns the reply. */
    private JSONObject call(String endpoint, String... kv) throws Exception {
        // The token is built from this timestamp and the user id, so both are sent alongside it.
        String ts = "" + System.currentTimeMillis();
        Map<String, String> p = new HashMap<>();
        p.put("userid", uid);
        p.put("timestamp", ts);
        p.put("token", TokenUtils.createToken(ts, uid));
        // Arguments are read as key, value pairs; an odd count makes kv[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        // A one-element array lets the callback lambda store the reply, since a local variable
        // would have to be effectively final.
        String[] body = new String[1];
        HttpClient2.post(TestSupport.app(), endpoint, p, r -> body[0] = r);
        TestSupport.waitUntil(() -> body[0] != null);
        return new JSONObject(body[0]);
    }

    /** Uploads a small PNG to the stand-in's file store with this user's up-token; returns its URL. */
    private String storeImage(String key) throws Exception {
        // A 40 by 60 image filled with one colour; i runs to 2399, and i % 40, i / 40 give x and y
        // up to (39, 59).
        BufferedImage img = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 40 * 60; i++) {
            img.setRGB(i % 40, i / 40, 0x3366CC);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // The upload token comes from the same token endpoint the app uses for pictures.
        String token = call("DDXMGetToken.ashx").getJSONObject("result").getString("UpTokenPic");
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token).addFormDataPart("key", key)
                .addFormDataPart("file", key, RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build();
        // The multipart form is posted to the server's base URL, and the response is closed by
        // try-with-resources.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl()).post(form).build()).execute()) {
            assertEquals(200, r.code());
        }
        // The server serves stored files under file/ plus the key used in the form.
        return server.baseUrl() + "file/" + key;
    }
}
