/*
 * Exercises the picture and video jobs under Robolectric against an AppServer: folder contents,
 * the transfer tab, downloads into the gallery or only the app cache, and the recycle bin. Files
 * reach the cloud through upload, which encrypts bytes with FileCrypto, sends them with the Qiniu
 * UploadManager to the app's own server URL and registers them with an add call, so the screens
 * find them as if the app had uploaded them. Downloads are queued from a folder screen's edit
 * mode, then run by building DownloadService by hand, and LitePal rows are read to follow their
 * state. Most steps poll with waitUntil, since server replies arrive asynchronously.
 */
package com.zennovan.photoalbum;

import static com.zennovan.photoalbum.TestSupport.app;
import static com.zennovan.photoalbum.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.zennovan.photoalbum.activity.ChooseFolderActivity;
import com.zennovan.photoalbum.activity.GestureImagePagerActivity;
import com.zennovan.photoalbum.activity.MainTabActivity;
import com.zennovan.photoalbum.activity.PicRecoverActivity;
import com.zennovan.photoalbum.activity.PrivacyPicDetailActivity;
import com.zennovan.photoalbum.activity.SettingActivity;
import com.zennovan.photoalbum.activity.TransmitActivity;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.data.FileInfo;
import com.zennovan.photoalbum.data.LoadInfoForDB;
import com.zennovan.photoalbum.data.UserInfo;
import com.zennovan.photoalbum.dservice.DownloadService;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.FileCrypto;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.TokenUtils;
import com.zennovan.photoalbum.dview.jcvideoplayer.JCFullScreenActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

import org.json.JSONArray;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import backend.AppServer;

/** Jobs 6-9: transfer tab, folder contents, download to cache, recycle bin. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
    /**
     * Started fresh in setUp and stopped in tearDown.
     */
    private AppServer server;
    /**
     * Account id as text, used for the signed request parameters.
     */
    private String userId;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Granting the media permissions up front keeps permission prompts out of the folder and
        // download screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE);
        userId = TestSupport.createAccount("1357");
        // loginFlag is static on AppConstants and shared across tests, so it is set to a known
        // false value before each one.
        AppConstants.loginFlag = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void folderListsViewsDeletesAndMovesPictures() throws Exception {
        // The first picture folder of the new account; the lookup throws if the account has none.
        int folder = folderId(0, 0);
        int first = upload(0, folder, "a.png", png(0xff0000));
        int second = upload(0, folder, "b.png", png(0x00ff00));
        PrivacyPicDetailActivity screen = openFolder(folder, 0);
        GridView grid = screen.findViewById(R.id.privacy_area_pic_gridview);
        waitUntil(() -> grid.getAdapter().getCount() == 2);

        // a tap shows the pictures full screen, decrypted
        shadowOf(grid).performItemClick(1);
        Intent pager = shadowOf(screen).getNextStartedActivity();
        assertEquals(GestureImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        String[] images = pager.getStringArrayExtra("intent_images");
        assertEquals(2, images.length);
        assertEquals(1, pager.getIntExtra("intent_position", -1));
        GestureImagePagerActivity full = Robolectric.buildActivity(GestureImagePagerActivity.class, pager).setup().get();
        assertEquals(1, ((ViewPager) full.findViewById(R.id.pager)).getCurrentItem());

        // edit mode: select the newest and delete it to the recycle bin; quota is updated
        long before = LitePal.findFirst(UserInfo.class).getAvailable();
        screen.findViewById(R.id.title_icon).performClick();
        // The grid lists the newest first, so position 0 is the second upload, as the checks below
        // confirm.
        shadowOf(grid).performItemClick(0);
        screen.findViewById(R.id.btn_delete).performClick();
        popupClick(R.id.btn_action_ok);
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals(first, ((FileInfo) grid.getAdapter().getItem(0)).getFileID());
        // The deleted picture must appear in the server's recycle bin, not simply vanish.
        JSONArray bin = call("DDXMGetPicRecycle.ashx").getJSONArray("result");
        assertEquals(second, bin.getJSONObject(0).getInt("FileID"));
        long after = call("XMGetMeCount.ashx").getJSONObject("result").getLong("Available");
        // The local quota must match what the server now reports.
        assertEquals(after, LitePal.findFirst(UserInfo.class).getAvailable());
        assertTrue(after != before);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // move the other one into a folder made in the picker
        shadowOf(grid).performItemClick(0);
        screen.findViewById(R.id.btn_move).performClick();
        // The move opens the picker for a result, so the request intent is taken to build it and
        // to return its answer.
        Intent choose = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<ChooseFolderActivity> chooser = Robolectric.buildActivity(ChooseFolderActivity.class, choose).setup();
        ListView folders = chooser.get().findViewById(R.id.listView_folder);
        // Only the one existing picture folder is offered at first.
        waitUntil(() -> folders.getAdapter().getCount() == 1);
        chooser.get().findViewById(R.id.title_icon).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.inputEditText)).setText("旅行");
        dialog.findViewById(R.id.confirm).performClick();
        waitUntil(() -> folders.getAdapter().getCount() == 2);
        // Position 1 is the folder just made, which folderId(0, 1) then reads from the server.
        shadowOf(folders).performItemClick(1);
        int target = folderId(0, 1);
        // Hands the picker's result code and intent back to the folder screen as the system would.
        shadowOf(screen).receiveResult(choose, shadowOf(chooser.get()).getResultCode(), shadowOf(chooser.get()).getResultIntent());
        waitUntil(() -> grid.getAdapter().getCount() == 0);
        // The moved picture is now listed in the target folder on the server.
        assertEquals(first, call("DDAXMGetPicList.ashx", "folderid", target + "").getJSONArray("result").getJSONObject(0).getInt("FileID"));
    }

    @Test
    public void transferTabListsPausesContinuesAndFollowsADownload() throws Exception {
        Robolectric.buildActivity(MainTabActivity.class).setup();
        int folder = folderId(0, 0);
        int id = upload(0, folder, "t.png", png(0x123456));
        PrivacyPicDetailActivity screen = openFolder(folder, 0);
        // Queues the single picture for the app cache from edit mode, which creates the
        // LoadInfoForDB row the tab shows.
        queue(screen, 0, R.id.btn_action_add_to_cache);

        // the tab's content (Robolectric starts no activity inside a TabHost, so it is built here)
        TransmitActivity tab = Robolectric.buildActivity(TransmitActivity.class).setup().get();
        ListView list = tab.findViewById(R.id.transmit_list);
        assertEquals("t.png", text(list, R.id.transmit_name));
        assertEquals("等待中", text(list, R.id.transmit_status));
        row(list).findViewById(R.id.transmit_action).performClick();
        // Tapping the action pauses the download: status 3, shown as paused.
        assertEquals(3, download(id).getStatus());
        assertEquals("已暂停", text(list, R.id.transmit_status));
        row(list).findViewById(R.id.transmit_action).performClick();
        // A second tap resumes it: status 1.
        assertEquals(1, download(id).getStatus());

        // Only now does DownloadService run, so the pause and resume above are checked on a queued
        // item.
        runDownloads();
        assertEquals("已完成", text(list, R.id.transmit_status));
        // The progress bar reads 1000 once the download has completed.
        assertEquals(1000, ((ProgressBar) row(list).findViewById(R.id.transmit_progress)).getProgress());
    }

    @Test
    public void downloadDecryptsToGalleryOrOnlyToCacheAndVideoPlays() throws Exception {
        Robolectric.buildActivity(MainTabActivity.class).setup();
        int pics = folderId(0, 0);
        byte[][] pictures = {png(0x0000ff), png(0xffff00)};
        int[] ids = {upload(0, pics, "c.png", pictures[0]), upload(0, pics, "d.png", pictures[1])};
        // Position -1 makes queue select all, so both pictures are queued in one action.
        queue(openFolder(pics, 0), -1, R.id.btn_action_download);
        runDownloads();
        for (int i = 0; i < 2; i++) {
            FileInfo saved = fileRow(ids[i]);
            // Each picture lands under the app's pictures directory, and both saved copies hold
            // the original plain bytes after decryption.
            assertTrue(saved.getDownloadPath().startsWith(AppConstants.picturesAppDir));
            assertArrayEquals(pictures[i], Files.readAllBytes(new File(saved.getDownloadPath()).toPath()));
            assertArrayEquals(pictures[i], Files.readAllBytes(new File(saved.getSaveLocalName()).toPath()));
        }

        // an encrypted video is fetched into the app's cache only, then plays from there
        int videos = folderId(1, 0);
        // Only byte equality is checked, so any bytes serve as the clip.
        byte[] clip = "not really a video, but bytes".getBytes("UTF-8");
        int clipId = upload(1, videos, "v.mp4", clip);
        PrivacyPicDetailActivity screen = openFolder(videos, 1);
        GridView grid = screen.findViewById(R.id.privacy_area_pic_gridview);
        // Waits until the file's LitePal row exists, since the tap looks it up.
        waitUntil(() -> grid.getAdapter().getCount() == 1 && fileRow(clipId) != null);
        shadowOf(grid).performItemClick(0);
        acceptMobileData(); // the prompt to fetch the encrypted video
        // Accepts a second dialog if one shows; acceptMobileData does nothing when no alert is
        // showing.
        acceptMobileData();
        // An encrypted video tapped this way is queued for the app cache only.
        assertTrue(download(clipId).isOnlyAppCache());
        runDownloads();
        FileInfo cached = fileRow(clipId);
        assertArrayEquals(clip, Files.readAllBytes(new File(cached.getSaveLocalName()).toPath()));
        // No gallery path is written for a cache-only download.
        assertTrue(cached.getDownloadPath() == null || cached.getDownloadPath().isEmpty());

        // Reopening the folder now finds the cached file, so the tap plays it instead of
        // downloading again.
        PrivacyPicDetailActivity again = openFolder(videos, 1);
        GridView grid2 = again.findViewById(R.id.privacy_area_pic_gridview);
        waitUntil(() -> grid2.getAdapter().getCount() == 1);
        shadowOf(grid2).performItemClick(0);
        Intent play = shadowOf(again).getNextStartedActivity();
        assertEquals(JCFullScreenActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("file://" + cached.getSaveLocalName(), play.getStringExtra("url"));
    }

    @Test
    public void recycleBinRestoresDeletesAndEmpties() throws Exception {
        int folder = folderId(0, 0);
        // Three pictures of slightly different colours; their ids are joined with commas into one
        // id list.
        String ids = upload(0, folder, "1.png", png(1)) + "," + upload(0, folder, "2.png", png(2)) + "," + upload(0, folder, "3.png", png(3));
        // Deletes all three through the server, which puts them in the recycle bin.
        call("XMDelFile.ashx", "type", "0", "folderid", folder + "", "id", ids);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_pic_recover).performClick();
        // The recover entry opens a popup, and its local tab starts the recycle bin screen.
        popupClick(R.id.tv_tab_local);
        PicRecoverActivity bin = Robolectric.buildActivity(PicRecoverActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        GridView grid = bin.findViewById(R.id.file_grid);
        waitUntil(() -> grid.getAdapter().getCount() == 3);

        shadowOf(grid).performItemClick(0);
        bin.findViewById(R.id.restore_button).performClick();
        popupClick(R.id.btnOk);
        // Restoring one leaves two in the bin, and the folder screen then shows the restored
        // picture.
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        GridView shown = openFolder(folder, 0).findViewById(R.id.privacy_area_pic_gridview);
        waitUntil(() -> shown.getAdapter().getCount() == 1);

        shadowOf(grid).performItemClick(0);
        bin.findViewById(R.id.delete_button).performClick();
        popupClick(R.id.btnEnter);
        // Permanent delete of one more leaves a single item.
        waitUntil(() -> grid.getAdapter().getCount() == 1);

        bin.findViewById(R.id.action_button).performClick();
        popupClick(R.id.btnConfirm);
        // Emptying the bin removes the last item on the screen and on the server.
        waitUntil(() -> grid.getAdapter().getCount() == 0);
        assertEquals(0, call("DDXMGetPicRecycle.ashx").getJSONArray("result").length());
        // The empty-bin button hides once nothing is left.
        assertEquals(View.GONE, bin.findViewById(R.id.action_button).getVisibility());
    }

    // ---- helpers ----

    /** Selects an item (all for -1) in edit mode and picks a "more" action (download or add to cache). */
    private void queue(PrivacyPicDetailActivity screen, int position, int action) {
        GridView grid = screen.findViewById(R.id.privacy_area_pic_gridview);
        // With position -1 this needs at least one item; it also waits for the LitePal row of the
        // last listed file, since the more actions read those rows.
        waitUntil(() -> grid.getAdapter().getCount() > Math.max(position, 0)
                && fileRow(((FileInfo) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1)).getFileID()) != null);
        screen.findViewById(R.id.title_icon).performClick();
        if (position < 0) {
            screen.findViewById(R.id.btn_select_all).performClick();
        } else {
            shadowOf(grid).performItemClick(position);
        }
        screen.findViewById(R.id.btn_more).performClick();
        popupClick(action);
        // The Wi-Fi warning only shows on some network states, so accepting it is conditional.
        acceptMobileData();
        // Confirms a download row now exists for the chosen file (the first one when all were
        // selected).
        assertNotNull(download(((FileInfo) grid.getAdapter().getItem(Math.max(position, 0))).getFileID()));
    }

    /** Accepts the warning about downloading without Wi-Fi when it shows. */
    private static void acceptMobileData() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the dialog's positive action run before the caller continues.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs DownloadService as started until no download waits any more, then ends it. */
    private static void runDownloads() {
        Intent start;
        // Skips any other services the app started; the assertion fails if the queue runs out
        // before DownloadService.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(start);
        } while (!start.getComponent().getClassName().equals(DownloadService.class.getName()));
        // Start id 1 with flags 0 delivers the recorded start intent to the service.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // Finished once no row with loadtype 2 has a status other than 6.
        waitUntil(() -> LitePal.where("loadtype = ? and status <> ?", "2", "6").count(LoadInfoForDB.class) == 0);
        service.destroy();
    }

    private static LoadInfoForDB download(int fileId) {
        // Rows with loadtype 2 are the ones these tests follow as downloads.
        return LitePal.where("loadtype = ? and fileid = ?", "2", fileId + "").findFirst(LoadInfoForDB.class);
    }

    private static FileInfo fileRow(int fileId) {
        return LitePal.where("fileid = ?", fileId + "").findFirst(FileInfo.class);
    }

    private static View row(ListView list) {
        // Idling first lets queued list updates reach the adapter; a fresh view for position 0 is
        // then built, not the one on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(ListView list, int id) {
        return ((TextView) row(list).findViewById(id)).getText().toString();
    }

    private PrivacyPicDetailActivity openFolder(int folder, int type) {
        // Type 0 opens a picture folder and 1 a video folder; the title extra is only shown text.
        Intent intent = new Intent(app(), PrivacyPicDetailActivity.class).putExtra("intent_title", "相册")
                .putExtra("intent_folderid", folder).putExtra("intent_type", type);
        return Robolectric.buildActivity(PrivacyPicDetailActivity.class, intent).setup().get();
    }

    private static void popupClick(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails if no popup was shown, rather than throwing a NullPointerException later.
        assertNotNull(popup);
        popup.getContentView().findViewById(id).performClick();
    }

    /** The id of the user's folder of a type (0 pictures, 1 videos) at a list position. */
    private int folderId(int type, int index) throws Exception {
        // Reads the folder list from the server, so the index follows the server's ordering.
        return call("DDAXMGetFolderList.ashx", "type", type + "").getJSONArray("result").getJSONObject(index).getInt("FolderID");
    }

    /** Posts to the backend as the screens do (HttpClient2, token of timestamp and user id). */
    private JSONObject call(String action, String... params) throws Exception {
        long ts = System.currentTimeMillis();
        Map<String, String> map = new HashMap<>();
        map.put("timestamp", ts + "");
        map.put("userid", userId);
        map.put("token", TokenUtils.sign(ts + "", userId));
        // Extra arguments are key, value pairs; an odd count throws on params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        // The one-element array holds the reply written by the callback.
        String[] reply = {null};
        HttpClient2.post(app(), action, map, r -> reply[0] = r);
        waitUntil(() -> reply[0] != null);
        return new JSONObject(reply[0]);
    }

    /** Puts a file in the cloud as UploadService does: encrypted to Qiniu under "DD.<id><ext>", then DDAXMAdd*. */
    private int upload(int type, int folder, String name, byte[] plain) throws Exception {
        String upToken = call("DDXMGetToken.ashx").getJSONObject("result").getString("UpTokenPic");
        // The key is DD. plus a unique id plus the file's extension, so "a.png" gives a key ending
        // in .png; a name without a dot makes substring(-1) throw.
        String key = "DD." + AppUtils.generateUniqueId() + name.substring(name.lastIndexOf('.'));
        String host = app().getString(R.string.server_url).replaceAll("^https?://|/+$", "");
        Configuration config = new Configuration.Builder().zone(new FixedZone(new String[]{host})).build();
        Boolean[] ok = {null};
        // The bytes are encrypted before upload, so downloads must decrypt them to match the
        // original.
        new UploadManager(config).put(FileCrypto.encrypt(plain), key, upToken, (k, info, r) -> ok[0] = info.isOK(), null);
        waitUntil(() -> ok[0] != null);
        assertTrue(ok[0]);
        // Pictures and videos are registered through different endpoints; videos also need a
        // length in seconds.
        JSONObject reply = type == 0
                ? call("DDAXMAddPic.ashx", "key1", name, "folderid", folder + "", "key", key)
                : call("DDAXMAddVideo.ashx", "key1", name, "folderid", folder + "", "key2", key, "videosec", "3");
        return reply.getJSONObject("result").getInt("FileID");
    }

    private static byte[] png(int rgb) throws Exception {
        // An 8 by 8 image; i up to 63 gives x = i % 8 and y = i / 8, filling every pixel with one
        // colour.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            image.setRGB(i % 8, i / 8, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
