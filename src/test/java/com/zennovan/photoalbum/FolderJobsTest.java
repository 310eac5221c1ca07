/*
 * Drives the photo album app end to end under Robolectric against a local AppServer, one test per
 * job: the tab bar and upload badge, folder management and VIP prompts, folder cover cropping,
 * album uploads, and camera, video and sound captures. Each test builds screens with Robolectric
 * controllers and clicks their views. It then hands each started intent and result from one screen
 * to the next by hand, because the tab host launches no child screen. setUp points the shadow
 * external storage at the folder AppConstants already holds, installs a content provider under the
 * MediaStore authority that answers from the media list, and creates an account. Uploads run only
 * when runUploads builds UploadService from the last intent that started it; the bytes the server
 * stores are then decrypted with FileCrypto and compared.
 */
package com.zennovan.photoalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.TextView;

import com.zennovan.photoalbum.activity.AccountActivity;
import com.zennovan.photoalbum.activity.AlbumImageGridActivity;
import com.zennovan.photoalbum.activity.ChooseFolderActivity;
import com.zennovan.photoalbum.activity.ImageFilterCropActivity;
import com.zennovan.photoalbum.activity.MainTabActivity;
import com.zennovan.photoalbum.activity.PrivacyFolderActivity;
import com.zennovan.photoalbum.activity.PrivacyPicDetailActivity;
import com.zennovan.photoalbum.activity.RecordSoundActivity;
import com.zennovan.photoalbum.activity.RecorderVideoActivity;
import com.zennovan.photoalbum.activity.TransmitActivity;
import com.zennovan.photoalbum.activity.VIPCenterFragmentActivty;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.data.FileInfo;
import com.zennovan.photoalbum.data.FolderInfo;
import com.zennovan.photoalbum.data.LoadInfoForDB;
import com.zennovan.photoalbum.data.UserInfo;
import com.zennovan.photoalbum.dservice.RecordService;
import com.zennovan.photoalbum.dservice.UploadService;
import com.zennovan.photoalbum.dutil.AudioRecorder;
import com.zennovan.photoalbum.dutil.FileCrypto;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.AppServer;

/**
 * Each test gets a fresh server, account and media list. The app's database and preferences are
 * reached through LitePal and TestSupport.prefs().
 */
@RunWith(RobolectricTestRunner.class)
public class FolderJobsTest {
    /**
     * Started anew in setUp and stopped in tearDown. Tests read stored uploads from it and switch
     * an account's VIP state on it.
     */
    private AppServer server;
    /**
     * Kept as a string because TestSupport.createAccount returns one. The VIP calls parse it with
     * Integer.parseInt.
     */
    private String userId;
    /**
     * Gallery rows that MediaProvider serves, one per mediaFile call, in the form {id, title,
     * path, size, date modified, duration, isVideo}. The provider returns only the first six
     * values as columns and uses the seventh to choose between the image and video queries.
     */
    private final List<Object[]> media = new ArrayList<>();

    @Before
    public void setUp() {
        // A new server per test means no account, folder or stored file carries over from an
        // earlier test.
        server = TestSupport.startServer();
        // AppConstants keeps the external files folder of the first test of this JVM: keep using it
        String images = AppConstants.imageDir;
        // Sets the shadow's root to everything in imageDir before "/Android/data/", so
        // getExternalFilesDir(null) resolves under the same root. The assertion on the next line
        // checks that the app's image folder is that directory plus "/Image/".
        ReflectionHelpers.setStaticField(ShadowEnvironment.class, "EXTERNAL_FILES_DIR",
                Paths.get(images.substring(0, images.indexOf("/Android/data/"))));
        assertEquals(images, TestSupport.app().getExternalFilesDir(null) + "/Image/");
        // Granting these up front keeps the gallery, camera and recorder screens from stopping at
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Gallery screens query MediaStore, and this provider answers from the media list.
        // FileProvider's static cache of path rules per authority is cleared next, so it works out
        // its roots again from this test's storage directory.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaProvider());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(
                FileProvider.class, "sCache")).clear();
        // Any media source reports a 3000 ms duration and no preparation delay, which lets the
        // video duration reader and sound playback run without real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Creating the account starts lock screens. The loop below drains their start intents, so
        // later getNextStartedActivity calls see only starts that a test itself triggers.
        userId = TestSupport.createAccount("1234");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the lock screens' own starts
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- job 1 ----

    @Test
    public void tabsSwitchAndBadgeCountsUnfinishedRows() {
        // Three queued rows with statuses 4, 3 and 6. The badge is expected to read "2", which
        // counts the rows with 4 and 3 but not the one with 6.
        row(4);
        row(3);
        row(6);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertEquals("pic", main.getTabHost().getCurrentTabTag());
        assertTrue(main.findViewById(R.id.tab_pic_view).isSelected());
        TextView badge = main.findViewById(R.id.tab_upload_view).findViewById(R.id.tab_badge_text);
        assertEquals("2", badge.getText().toString());
        // The pic and video tabs both carry an intent_type extra, 0 for pictures and 1 for videos,
        // and the video tab opens PrivacyFolderActivity.
        assertEquals(0, tabIntent(main, 0).getIntExtra("intent_type", -1));
        assertEquals(PrivacyFolderActivity.class.getName(), tabIntent(main, 1).getComponent().getClassName());
        assertEquals(1, tabIntent(main, 1).getIntExtra("intent_type", -1));
        assertEquals(AccountActivity.class.getName(), tabIntent(main, 3).getComponent().getClassName());

        int[] bar = {R.id.tab_pic_view, R.id.tab_video_view, R.id.tab_upload_view, R.id.tab_account_view};
        // The order 1, 2, 3, 0 visits every tab and ends back on the first. After each click,
        // exactly the clicked bar item must be selected.
        for (int tab : new int[]{1, 2, 3, 0}) {
            main.findViewById(bar[tab]).performClick();
            assertEquals(tab, main.getTabHost().getCurrentTab());
            for (int other = 0; other < 4; other++) {
                assertEquals(other == tab, main.findViewById(bar[other]).isSelected());
            }
        }
        // the transfer tab keeps the badge in step with its rows
        TransmitActivity transfers = (TransmitActivity) Robolectric.buildActivity(TransmitActivity.class,
                tabIntent(main, 2)).setup().get();
        // A fourth row with status 1, followed by the broadcast the transfer screen listens for
        // with extra 2. The badge should then move from "2" to "3".
        row(1);
        LocalBroadcastManager.getInstance(transfers).sendBroadcast(
                new Intent("com.zennovan.photoalbum .load").putExtra("intent_broadcast", 2));
        TestSupport.waitUntil(() -> "3".contentEquals(badge.getText()));
    }

    // ---- job 2 ----

    @Test
    public void foldersLoadAddRenameDeleteAndPromos() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        PrivacyFolderActivity pf = picTab(main);
        // The default folder arrives asynchronously from the server, so the test waits for the
        // list to hold it before reading it.
        TestSupport.waitUntil(() -> folders(pf).size() == 1);
        FolderInfo def = folders(pf).get(0);
        assertEquals("默认相册", def.getFolderName());
        // The default folder also becomes the current picture folder in the preferences, by id and
        // by name.
        assertEquals(def.getFolderID(), TestSupport.prefs().getInt("pic_folderid", 0));
        assertEquals("默认相册", TestSupport.prefs().getString("pic_foldername", ""));
        // The count is taken from the local database, with pictype 0 selecting picture folders.
        assertEquals(1, LitePal.where("pictype = ?", "0").count(FolderInfo.class));
        // first run: the promo's button opens the add menu
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo.isShowing());
        promo.findViewById(R.id.btn_buy).performClick();
        assertNotNull(popupView(R.id.rl_album_pic));

        // add
        pf.findViewById(R.id.title_icon).performClick();
        confirmName("旅行");
        TestSupport.waitUntil(() -> folders(pf).size() == 2);
        assertEquals("旅行", folders(pf).get(1).getFolderName());
        // rename through the row's edit icon
        rowView(pf, 1).findViewById(R.id.iv_folder_edit).performClick();
        popupView(R.id.td_edit).performClick();
        confirmName("旅行2019");
        TestSupport.waitUntil(() -> "旅行2019".equals(folders(pf).get(1).getFolderName()));
        // delete through a long press
        longPress(pf, 1);
        popupView(R.id.td_delete).performClick();
        // The database is checked again after the delete so that the local folder table is shown
        // to match the list.
        TestSupport.waitUntil(() -> folders(pf).size() == 1);
        assertEquals(1, LitePal.where("pictype = ?", "0").count(FolderInfo.class));
        // the default folder cannot be deleted: the server's reason shows in a dialog
        longPress(pf, 0);
        popupView(R.id.td_delete).performClick();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        // VIP expired on the server: the server's promo shows, and a folder opens the promo instead
        ShadowDialog.getLatestDialog().dismiss();
        // Setting the flag before pause and resume makes the pic tab reload from the server, and
        // the server now reports the VIP as expired.
        server.setVipExpired(Integer.parseInt(userId), true);
        PrivacyFolderActivity.needRefreshPhotos = true;
        pics.pause().resume();
        // The fallback value is the opposite of the awaited one (0 here, 1 in the later wait), so
        // a missing key can never end the wait early.
        TestSupport.waitUntil(() -> TestSupport.prefs().getInt(AppConstants.keyVipExpire, 0) == 1);
        Dialog serverPromo = ShadowDialog.getLatestDialog();
        assertEquals("VIP会员已过期", ((TextView) serverPromo.findViewById(R.id.tv_dialog_title)).getText().toString());
        serverPromo.findViewById(R.id.img_dialog_close).performClick();
        // While the account is expired, tapping a folder shows the promo dialog and starts no
        // screen. That is why the next started activity is null.
        clickRow(pf, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(pf).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_buy).performClick();
        assertEquals(VIPCenterFragmentActivty.class.getName(),
                shadowOf(pf).getNextStartedActivity().getComponent().getClassName());
        // with VIP in force the folder opens
        server.setVipExpired(Integer.parseInt(userId), false);
        PrivacyFolderActivity.needRefreshPhotos = true;
        pics.pause().resume();
        // With the account renewed on the server, the same reload must store 0 before a folder tap
        // is allowed to open it.
        TestSupport.waitUntil(() -> TestSupport.prefs().getInt(AppConstants.keyVipExpire, 1) == 0);
        clickRow(pf, 0);
        Intent open = shadowOf(pf).getNextStartedActivity();
        assertEquals(PrivacyPicDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail screen receives the folder id through the intent_folderid extra.
        assertEquals(def.getFolderID(), open.getIntExtra("intent_folderid", 0));
    }

    // ---- job 3 ----

    @Test
    public void folderCoverIsCroppedEncryptedUploadedAndShown() throws Exception {
        // One 20000-byte gallery picture, which becomes cell 0 of the grid.
        String picture = mediaFile("cover.jpg", 20000, false);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        PrivacyFolderActivity pf = picTab(main);
        // The action waits for an upload token in the preferences as well as the default folder,
        // because the cover is uploaded once the crop is done.
        TestSupport.waitUntil(() -> folders(pf).size() == 1
                && !TestSupport.prefs().getString(AppConstants.keyUptokenPic, "").isEmpty());
        longPress(pf, 0);
        popupView(R.id.td_pic).performClick();
        // The long-press menu's picture item opens the gallery grid. A tapped cell returns its
        // path as intent_image.
        Intent pick = shadowOf(pf).getNextStartedActivity();
        assertEquals(AlbumImageGridActivity.class.getName(), pick.getComponent().getClassName());
        AlbumImageGridActivity grid = Robolectric.buildActivity(AlbumImageGridActivity.class, pick).setup().get();
        tapCell(grid, 0);
        assertEquals(picture, shadowOf(grid).getResultIntent().getStringExtra("intent_image"));
        shadowOf(pf).receiveResult(pick, Activity.RESULT_OK, shadowOf(grid).getResultIntent());

        Intent crop = shadowOf(pf).getNextStartedActivity();
        assertEquals(ImageFilterCropActivity.class.getName(), crop.getComponent().getClassName());
        ActivityController<ImageFilterCropActivity> cropScreen = Robolectric.buildActivity(ImageFilterCropActivity.class, crop).setup();
        ImageFilterCropActivity cropper = cropScreen.get();
        cropper.findViewById(R.id.action_button).performClick();
        // The crop runs off the main thread. isFinishing turns true once the screen has set its
        // result.
        TestSupport.waitUntil(cropper::isFinishing);
        // the crop view may draw the picture until the screen is gone
        android.graphics.Bitmap source = ReflectionHelpers.getField(cropper, "sourceBitmap");
        assertFalse(source.isRecycled());
        cropScreen.pause().stop().destroy();
        // The source bitmap is recycled only when the screen is destroyed, not when the crop
        // finishes.
        assertTrue(source.isRecycled());
        String cropped = shadowOf(cropper).getResultIntent().getStringExtra("intent_path");
        assertTrue(new File(cropped).exists());
        shadowOf(pf).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        // The wait ends once the folder's cover path contains "/DD.". The part after the last
        // slash is the key the server stored the file under.
        TestSupport.waitUntil(() -> folders(pf).get(0).getPicNew() != null && folders(pf).get(0).getPicNew().contains("/DD."));
        String cover = folders(pf).get(0).getPicNew();
        byte[] stored = server.storedFile(cover.substring(cover.lastIndexOf('/') + 1));
        assertNotNull(stored);
        // The stored bytes must not start with the JPEG start marker. After decryption the first
        // byte is 0xFF again.
        assertFalse(stored[0] == (byte) 0xFF && stored[1] == (byte) 0xD8); // not a plain JPEG
        assertEquals((byte) 0xFF, decrypt(stored)[0]);
        // After a successful upload the temporary cropped file is deleted.
        assertFalse(new File(cropped).exists());

        // a cropped file that is no picture: the progress dialog goes away
        Files.write(Paths.get(cropped), "no picture".getBytes("UTF-8"));
        shadowOf(pf).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("intent_path", cropped));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestSupport.waitUntil(() -> !progress.isShowing());
    }

    // ---- job 4 ----

    @Test
    public void albumUploadQueuesEncryptsUploadsAndRegisters() throws Exception {
        String small = mediaFile("small.jpg", 30000, false);
        // 3 * 1024 * 1024 + 5000 = 3150728 bytes, so the upload carries a file of several
        // megabytes next to a small one.
        String large = mediaFile("large.jpg", 3 * 1024 * 1024 + 5000, false);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        PrivacyFolderActivity pf = picTab(main);
        TestSupport.waitUntil(() -> folders(pf).size() == 1
                && !TestSupport.prefs().getString(AppConstants.keyUptokenPic, "").isEmpty());
        // The space the account has available, read before the upload, so the drop can be checked
        // afterwards.
        long before = LitePal.findFirst(UserInfo.class).getAvailable();
        // Clearing the stored folder makes the first send fail with the "select folder first"
        // toast.
        TestSupport.prefs().edit().putInt("pic_folderid", 0).putString("pic_foldername", "").commit();

        main.findViewById(R.id.add_button).performClick();
        popupView(R.id.rl_album_pic).performClick();
        Intent album = shadowOf(main).getNextStartedActivity();
        AlbumImageGridActivity grid = Robolectric.buildActivity(AlbumImageGridActivity.class, album).setup().get();
        tapCell(grid, 0);
        tapCell(grid, 1);
        TextView send = grid.findViewById(R.id.bt_send);
        // The send button's label shows the number of selected cells, which is 2 here.
        assertTrue(send.getText().toString().contains("2"));
        // no folder chosen
        send.performClick();
        assertEquals(TestSupport.app().getString(R.string.select_folder_first), ShadowToast.getTextOfLatestToast());
        // choose the folder
        grid.findViewById(R.id.text_folder).performClick();
        // The folder picker is started for a result. Its chosen row is fed back into the grid with
        // receiveResult.
        Intent choose = shadowOf(grid).getNextStartedActivityForResult().intent;
        ChooseFolderActivity chooser = Robolectric.buildActivity(ChooseFolderActivity.class, choose).setup().get();
        ListView chooserList = chooser.findViewById(R.id.listView_folder);
        TestSupport.waitUntil(() -> chooserList.getAdapter().getCount() == 1);
        chooserList.performItemClick(null, 0, 0);
        shadowOf(grid).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        int folderId = folders(pf).get(0).getFolderID();
        // Choosing a folder in the picker writes it back as the current picture folder.
        assertEquals(folderId, TestSupport.prefs().getInt("pic_folderid", 0));
        // no network
        ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network is kept so it can be restored after the no-network check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, sending shows an error dialog and the grid stays open.
        shadowOf(cm).setActiveNetworkInfo(null);
        send.performClick();
        assertEquals(TestSupport.app().getString(R.string.error),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(grid.isFinishing());
        // mobile data: confirm, then queue
        shadowOf(cm).setActiveNetworkInfo(network);
        send.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(grid::isFinishing);
        // Confirming queues one row per selected file. The grid finishes before the rows exist, so
        // both waits are needed.
        TestSupport.waitUntil(() -> LitePal.count(LoadInfoForDB.class) == 2);
        // Passing the album result to the main screen switches it to the upload tab.
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, null);
        assertEquals("upload", main.getTabHost().getCurrentTabTag());

        runUploads();
        List<LoadInfoForDB> rows = LitePal.findAll(LoadInfoForDB.class);
        for (LoadInfoForDB row : rows) {
            // Every row must end with status 6. The file name is the assertion's message, so a
            // failure shows which file it was.
            assertEquals(row.getFileName(), 6, row.getStatus());
            byte[] stored = server.storedFile(row.getQiuNiuKey());
            assertNotNull(stored);
            // The decrypted upload must equal the original file byte for byte. The file name tells
            // which source to read.
            assertArrayEquals(read(row.getFileName().startsWith("small") ? small : large), decrypt(stored));
        }
        assertEquals(2, LitePal.where("folderid = ?", folderId + "").count(FileInfo.class));
        // The account's available figure must have dropped by more than 3 * 1024 from its value
        // before the upload.
        assertTrue(LitePal.findFirst(UserInfo.class).getAvailable() < before - 3 * 1024);
        // the folder list shows them
        pics.pause().resume();
        TestSupport.waitUntil(() -> folders(pf).get(0).getCount() == 2);

        // video mode: the video tab keeps its default folder, the album lists the videos
        String clip = mediaFile("clip.mp4", 60000, true);
        PrivacyFolderActivity videoTab = Robolectric.buildActivity(PrivacyFolderActivity.class, tabIntent(main, 1)).setup().get();
        // Once the video tab has loaded its first folder and stored it in video_folderid, the send
        // below needs no folder choice.
        TestSupport.waitUntil(() -> TestSupport.prefs().getInt("video_folderid", 0) == folders(videoTab).get(0).getFolderID());
        main.findViewById(R.id.add_button).performClick();
        popupView(R.id.rl_album_video).performClick();
        AlbumImageGridActivity videos = Robolectric.buildActivity(AlbumImageGridActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Only the clip appears in the video grid. Both pictures were filtered out by the isVideo
        // flag.
        assertEquals(1, ((GridView) videos.findViewById(R.id.gridview)).getAdapter().getCount());
        tapCell(videos, 0);
        videos.findViewById(R.id.bt_send).performClick();
        TestSupport.waitUntil(() -> LitePal.count(LoadInfoForDB.class) == 3);
        runUploads();
        // The only row with pictype 1 is the video, because both earlier rows are pictures.
        LoadInfoForDB video = LitePal.where("pictype = ?", "1").findFirst(LoadInfoForDB.class);
        assertEquals(6, video.getStatus());
        assertArrayEquals(read(clip), decrypt(server.storedFile(video.getQiuNiuKey())));
    }

    // ---- job 5 ----

    @Test
    public void photoVideoAndSoundCapturesAreQueuedAndUploaded() throws Exception {
        // Set before the main screen is built, so the add menu offers the camera entries.
        TestSupport.prefs().edit().putBoolean("is_open_shoot", true).commit();
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        PrivacyFolderActivity pf = picTab(main);
        TestSupport.waitUntil(() -> folders(pf).size() == 1
                && !TestSupport.prefs().getString(AppConstants.keyUptokenPic, "").isEmpty());

        // photo
        main.findViewById(R.id.add_button).performClick();
        popupView(R.id.rl_camear).performClick();
        popupView(R.id.rl_pic_action).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes the photo into the empty file the app made for it
        File[] shots = new File(AppConstants.imageDir).listFiles((dir, n) -> n.startsWith("pic_") && new File(dir, n).length() == 0);
        assertEquals(1, shots.length);
        write(shots[0].getPath(), 40000);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("upload", main.getTabHost().getCurrentTabTag());
        // the tab host shows the transfer tab, which starts the queue
        Robolectric.buildActivity(TransmitActivity.class, tabIntent(main, 2)).setup();
        runUploads();

        // video
        main.findViewById(R.id.add_button).performClick();
        popupView(R.id.rl_camear).performClick();
        popupView(R.id.rl_video_action).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        RecorderVideoActivity recorder = Robolectric.buildActivity(RecorderVideoActivity.class, video).setup().get();
        SurfaceView surface = recorder.findViewById(R.id.recorder_surface);
        // The surface callback is called by hand, so the recorder has a holder before its button
        // is pressed. The button is then pressed twice to start and stop recording.
        recorder.surfaceCreated(surface.getHolder());
        recorder.findViewById(R.id.recorder_button).performClick();
        recorder.findViewById(R.id.recorder_button).performClick();
        Intent recorded = shadowOf(recorder).getResultIntent();
        // The recorder returns its output path. The test writes 50000 bytes there so the queued
        // file has content.
        write(recorded.getStringExtra("intent_path"), 50000);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener collects every MediaPlayer created while the main screen handles the video
        // result. Exactly one must exist, and it must be released by the end.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        shadowOf(main).receiveResult(video, Activity.RESULT_OK, recorded);
        ShadowMediaPlayer.setCreateListener(null);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // the duration reader is let go
        runUploads();

        // sound
        main.findViewById(R.id.add_button).performClick();
        popupView(R.id.rl_audio_recorder).performClick();
        ActivityController<RecordSoundActivity> soundScreen = Robolectric.buildActivity(RecordSoundActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        RecordSoundActivity sound = soundScreen.get();
        View action = sound.findViewById(R.id.actionButton2);
        action.performClick();
        // The record button starts RecordService, which the test must build and start by hand.
        Intent recordIntent = shadowOf(sound).getNextStartedService();
        assertEquals(RecordService.class.getName(), recordIntent.getComponent().getClassName());
        ServiceController<RecordService> rs = Robolectric.buildService(RecordService.class, recordIntent).create().startCommand(0, 1);
        // The recorder singleton's private output path is read by reflection, and 8000 bytes are
        // written there as the recording.
        Field f = AudioRecorder.class.getDeclaredField("filePath");
        f.setAccessible(true);
        write((String) f.get(AudioRecorder.getInstance()), 8000);
        action.performClick(); // stop
        rs.destroy();
        TextView status = sound.findViewById(R.id.statusText);
        // After stop, the status text offers playback. The next clicks on the same button play,
        // pause and continue.
        assertEquals(sound.getString(R.string.audio_click_to_play), status.getText().toString());
        action.performClick(); // play
        assertEquals(sound.getString(R.string.audio_playing), status.getText().toString());
        action.performClick(); // pause
        action.performClick(); // continue, and save while it plays
        android.media.MediaPlayer playing = ReflectionHelpers.getField(sound, "mediaPlayer");
        assertTrue(playing.isPlaying());
        // Saving while playback is running opens the name dialog. Its OK button finishes the
        // screen.
        sound.findViewById(R.id.saveButton).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        name.findViewById(R.id.btn_ok).performClick();
        assertTrue(sound.isFinishing());
        soundScreen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState()); // playback ends with the screen
        // Destroying the sound screen must clear the singleton's listener so the recorder no
        // longer refers to it.
        assertNull(ReflectionHelpers.getField(AudioRecorder.getInstance(), "listener"));
        // Saving once raises the stored counter used for audio names from 0 to 1.
        assertEquals(1, TestSupport.prefs().getInt("audio_name_num", 0));
        runUploads();

        // Rows ordered by id follow the capture order, so their pictype values must be 0, 1 and 2
        // for photo, video and sound.
        List<LoadInfoForDB> rows = LitePal.order("id").find(LoadInfoForDB.class);
        assertEquals(3, rows.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i, rows.get(i).getPicType());
            assertEquals(6, rows.get(i).getStatus());
            assertNotNull(server.storedFile(rows.get(i).getQiuNiuKey()));
        }
        assertTrue(rows.get(2).getFileName().endsWith(".mp3"));
        assertEquals(3, LitePal.count(FileInfo.class));
    }

    // ---- helpers ----

    /** The intent tab i holds (Robolectric's TabHost keeps the tabs' intents and launches no child screen). */
    private static Intent tabIntent(MainTabActivity main, int i) {
        // The index maps to a tab tag in bar order, so 2 is the transfer tab.
        String tag = new String[]{"pic", "video", "upload", "account"}[i];
        return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    }

    /**
     * The controller of the last pic tab built by picTab. Tests pause and resume it to make the
     * tab reload, so picTab must have run first.
     */
    private ActivityController<PrivacyFolderActivity> pics;

    private PrivacyFolderActivity picTab(MainTabActivity main) {
        pics = Robolectric.buildActivity(PrivacyFolderActivity.class, tabIntent(main, 0)).setup();
        return pics.get();
    }

    /**
     * A queued row with load type 1, the load type that runUploads waits on.
     */
    private static void row(int status) {
        LoadInfoForDB row = new LoadInfoForDB();
        row.setLoadType(1);
        row.setStatus(status);
        row.save();
    }

    /** Runs UploadService as the started intent asks, until no row waits. */
    private void runUploads() {
        // Idling the main looper lets pending startService calls take place before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = null;
        // Each read consumes the intent, so the loop drains the list and keeps the last
        // UploadService start. Each later call therefore needs a fresh start.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(UploadService.class.getName())) {
                start = i;
            }
        }
        assertNotNull("UploadService was not started", start);
        // The wait ends when no load-type-1 row has status 1, 2 or 7. It does not check that any
        // row reached 6.
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);
        TestSupport.waitUntil(() -> LitePal.where("loadtype = ? and status in (1, 2, 7)", "1").count(LoadInfoForDB.class) == 0);
        service.destroy();
    }

    /**
     * Returns the folders in display order. Header rows are skipped, so index 0 is the first
     * folder.
     */
    private static List<FolderInfo> folders(Activity pf) {
        ListView list = pf.findViewById(R.id.lv_list);
        List<FolderInfo> items = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            items.add((FolderInfo) list.getAdapter().getItem(i));
        }
        return items;
    }

    private static View rowView(Activity pf, int index) {
        ListView list = pf.findViewById(R.id.lv_list);
        // The view comes from getView with no view to recycle. It is a new row and not the one on
        // screen.
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
    }

    /**
     * The item position is the index plus one, counting a single header row before the folders.
     */
    private static void clickRow(Activity pf, int index) {
        ((ListView) pf.findViewById(R.id.lv_list)).performItemClick(null, index + 1, 0);
    }

    private static void longPress(Activity pf, int index) {
        ListView list = pf.findViewById(R.id.lv_list);
        // The long-click listener is called directly, with the rebuilt row and the shifted
        // position.
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(pf, index), index + 1, 0);
    }

    private static View popupView(int id) {
        // Reads from the latest popup window the app showed, so call it right after the click that
        // opens the popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static void confirmName(String name) {
        // Uses the latest dialog, so this must follow the click that opens the naming dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input_name)).setText(name);
        dialog.findViewById(R.id.tv_confirm).performClick();
    }

    private static void tapCell(AlbumImageGridActivity grid, int position) {
        ((GridView) grid.findViewById(R.id.gridview)).performItemClick(null, position, 0);
    }

    /** A file in the device's gallery (the MediaStore stand-in lists it). */
    private String mediaFile(String name, int size, boolean video) throws IOException {
        // The file goes directly in the external files directory. Its modification time is 1000
        // minus the number of earlier entries, so the first file gets 1000 and the second 999.
        File file = new File(TestSupport.app().getExternalFilesDir(null), name);
        write(file.getPath(), size);
        media.add(new Object[]{media.size() + 1, name, file.getPath(), (long) size, 1000 - media.size(), 3000, video});
        return file.getPath();
    }

    /** Writes a small real JPEG padded with random bytes to the given size. */
    private static void write(String path, int size) throws IOException {
        // Pixel i gets colour i * 4099, which gives the 64 by 48 image varied content.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 48; i++) {
            image.setRGB(i % 64, i / 64, i * 4099);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        // The buffer is the larger of the requested size and the JPEG's length. A size smaller
        // than the JPEG yields only the JPEG.
        byte[] bytes = new byte[Math.max(size, jpeg.size())];
        // The random filler is seeded with the size, so the same size always writes the same
        // bytes. The JPEG is then copied over the front, so the file starts with 0xFF 0xD8.
        new Random(size).nextBytes(bytes);
        System.arraycopy(jpeg.toByteArray(), 0, bytes, 0, jpeg.size());
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        }
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    private static byte[] decrypt(byte[] data) throws IOException {
        // FileCrypto.decrypt wraps the stream, and readAllBytes returns the whole plaintext.
        try (InputStream in = FileCrypto.decrypt(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    /** MediaStore stand-in for the device's gallery: the rows of {@link #media} for images and videos. */
    private class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Always the same six columns, whatever projection, selection or sort order is asked
            // for.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
                    MediaStore.Video.Media.DURATION});
            for (Object[] row : media) {
                // A URI whose path has a "video" segment returns only rows marked as video, and
                // any other URI returns only rows not marked. The seventh value is dropped before
                // the row is added.
                if (row[6].equals(uri.getPathSegments().contains("video"))) {
                    c.addRow(Arrays.copyOf(row, 6));
                }
            }
            return c;
        }

        /**
         * The app only reads this provider. Type, insert, delete and update return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
