/*
 * Checks the rules the upload and download services and the folder and bin screens keep when
 * something fails, against a local AppServer and a fresh account created in setUp. Tests queue
 * LoadInfoForDB rows directly, start UploadService or DownloadService through Robolectric, and
 * poll each row with waitUntil until the service writes its result; the server is then queried to
 * confirm what it holds. Helpers put files into the store through a Qiniu UploadManager aimed at
 * the server_url host and register them with DDAXMAddPic, as a finished upload would. Every server
 * request goes through call, which adds a timestamp, the user id and a TokenUtils signature.
 */
package com.zennovan.photoalbum;

import static com.zennovan.photoalbum.TestSupport.app;
import static com.zennovan.photoalbum.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.zennovan.photoalbum.activity.MainTabActivity;
import com.zennovan.photoalbum.activity.PicRecoverActivity;
import com.zennovan.photoalbum.activity.PrivacyPicDetailActivity;
import com.zennovan.photoalbum.dapplication.AppConstants;
import com.zennovan.photoalbum.data.FileInfo;
import com.zennovan.photoalbum.data.LoadInfoForDB;
import com.zennovan.photoalbum.data.UserInfo;
import com.zennovan.photoalbum.dservice.DownloadService;
import com.zennovan.photoalbum.dservice.UploadService;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dutil.FileCrypto;
import com.zennovan.photoalbum.dutil.HttpClient2;
import com.zennovan.photoalbum.dutil.TokenUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.AppServer;

/**
 * Error paths and rules the jobs rest on: upload refusals, a failed download, pauses while a file is
 * encrypted or decrypted, server pages, thumbnail addresses, server refusals on the folder and bin screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private AppServer server;
    /**
     * The id returned by createAccount; tokens, folders and listings in these tests are all
     * requested for it.
     */
    private String userId;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // The media read permissions are granted up front, so the services find them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        userId = TestSupport.createAccount("2468");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadWaitsWithoutVaultAndFailsQueueWhenQuotaIsSpent() throws Exception {
        // Both rows are 30000-byte files in the account's first folder, each with a fresh upload
        // token.
        LoadInfoForDB waiting = queued("a.jpg", token());
        LoadInfoForDB paused = queued("b.jpg", token());
        // The second row is set to 3 and saved, so the service must leave it as it is.
        paused.setStatus(3);
        paused.update(paused.getId());
        // started while no vault screen is open: permissions cannot be asked, nothing moves
        ReflectionHelpers.setStaticField(MainTabActivity.class, "instance", null);
        // Clearing the static instance field makes the service run as if no vault screen were
        // open.
        ServiceController<UploadService> alone = Robolectric.buildService(UploadService.class, new Intent()).create().startCommand(0, 1);
        assertTrue(shadowOf(alone.get()).isStoppedBySelf());
        alone.destroy(); // as the system does after stopSelf
        // The waiting row keeps its status 1, because the service stopped before handling it.
        assertEquals(1, row(waiting).getStatus());

        // the vault is open but the stored quota (KB) is below the file's size
        Robolectric.buildActivity(MainTabActivity.class).setup();
        // Building the vault sets the static instance again.
        UserInfo user = LitePal.findFirst(UserInfo.class);
        // A quota of 1 KB is below the 30000-byte file, so the size check fails.
        user.setAvailable(1);
        user.update(user.getID());
        ServiceController<UploadService> full = Robolectric.buildService(UploadService.class, new Intent()).create().startCommand(0, 1);
        // The failure is written asynchronously: status 4 together with the common_failreason_100
        // text.
        waitUntil(() -> row(waiting).getStatus() == 4);
        assertEquals(app().getString(R.string.common_failreason_100), row(waiting).getFailedReason());
        // The row paused beforehand still keeps 3 after the queue fails.
        assertEquals(3, row(paused).getStatus());
        assertEquals(1, TestSupport.prefs().getInt("space_type" + userId, 0)); // stored for the account now signed in
        assertTrue(shadowOf(full.get()).isStoppedBySelf());
        full.destroy();
        // The server lists no file in the folder, so nothing was registered.
        assertEquals(0, call(userId, "DDAXMGetPicList.ashx", "folderid", folder() + "").getJSONArray("result").length());
    }

    @Test
    public void uploadRefusedByStoreOrServerFailsOnlyThatItem() throws Exception {
        Robolectric.buildActivity(MainTabActivity.class).setup();
        // the store refuses a token it cannot read; the server refuses to register a file
        // stored under another account's token (e.g. a row queued before a new account)
        JSONObject other = call("0", "XMAddUser.ashx", "imei", "other-phone");
        // XMAddUser, called with user "0" and a different imei, creates a second account, whose
        // upload token is then fetched.
        String otherToken = token(other.getJSONObject("result").getString("UserID"));
        // This row carries a token string the store cannot read.
        LoadInfoForDB bad = queued("c.jpg", "not-a-token");
        LoadInfoForDB foreign = queued("d.jpg", otherToken);
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, new Intent()).create().startCommand(0, 1);
        // One service run must fail both rows.
        waitUntil(() -> row(bad).getStatus() == 4 && row(foreign).getStatus() == 4);
        // The failure reason is also passed as the assertion message, so a failing run shows it.
        assertTrue(row(bad).getFailedReason(), row(bad).getFailedReason().contains("token"));
        // The foreign-token row must carry exactly this fixed reason.
        assertEquals("文件未上传成功，请重试", row(foreign).getFailedReason());
        // Neither row may leave a FileInfo row behind.
        assertEquals(0, LitePal.count(FileInfo.class));
        assertEquals(0, call(userId, "DDAXMGetPicList.ashx", "folderid", folder() + "").getJSONArray("result").length());
        // The service stops itself once its queue is done.
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void downloadOfMissingObjectMarksRowFailed() throws Exception {
        Robolectric.buildActivity(MainTabActivity.class).setup();
        // A download row whose address names a key the server never stored.
        LoadInfoForDB row = new LoadInfoForDB();
        row.setLoadType(2);
        row.setStatus(1);
        row.setFileID(77);
        row.setFileName("gone.png");
        row.setFilePath(server.baseUrl() + "file/DD.gone.png");
        row.save();
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, new Intent()).create().startCommand(0, 1);
        waitUntil(() -> row(row).getStatus() == 4);
        // The row must fail with the server_error text.
        assertEquals(app().getString(R.string.server_error), row(row).getFailedReason());
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void uploadPausedWhileEncryptingStaysPausedAndTheNextUploadsItsOwnFile() throws Exception {
        Robolectric.buildActivity(MainTabActivity.class).setup();
        LoadInfoForDB big = queued("big.jpg", token());
        // The file queued() wrote is overwritten with 40 << 20 = 41,943,040 zero bytes, while the
        // row still records a size of 30000.
        try (FileOutputStream out = new FileOutputStream(big.getFilePath())) {
            out.write(new byte[40 << 20]); // long enough to encrypt that the pause comes first
        }
        LoadInfoForDB small = queued("small.jpg", token());
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, new Intent()).create().startCommand(0, 1);
        // Read right after startCommand, before the pause request arrives.
        assertEquals(7, row(big).getStatus());
        // A second start command carrying intent_load_pause 1 asks the running service to pause.
        service.withIntent(new Intent().putExtra("intent_load_pause", 1)).startCommand(0, 2);
        // the encrypted copy goes into the user's own folder; once it is written, nothing uploads it
        File encrypted = new File(app().getFilesDir(), userId + "/" + row(big).getQiuNiuKey());
        // Encryption adds 16 bytes, so the copy is complete at 41,943,040 + 16 = 41,943,056 bytes;
        // its path is filesDir/<userId>/<the row's store key>.
        waitUntil(() -> encrypted.length() == 16 + (40 << 20));
        // The 300 ms sleep gives any upload that would follow the encryption time to start before
        // the status is read.
        Thread.sleep(300);
        assertEquals(3, row(big).getStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the pause moves on
        // The small row must reach 6 while the big row stays at 3.
        waitUntil(() -> row(small).getStatus() == 6);
        assertEquals(3, row(big).getStatus());
        // Only the small file may appear in the server's folder listing.
        org.json.JSONArray listed = call(userId, "DDAXMGetPicList.ashx", "folderid", folder() + "").getJSONArray("result");
        assertEquals(1, listed.length());
        assertEquals("small.jpg", listed.getJSONObject(0).getString("LocalName"));
        // The stored object for the small key must be its own encrypted bytes: 30000 + 16 = 30016.
        assertEquals(16 + 30000, server.storedFile(row(small).getQiuNiuKey()).length);
        service.destroy();
    }

    @Test
    public void downloadPausedWhileDecryptingFinishesItselfAndTheNextKeepsItsOwnFile() throws Exception {
        Robolectric.buildActivity(MainTabActivity.class).setup();
        byte[] big = new byte[40 << 20]; // long enough to decrypt that the pause comes first
        // Seeded random bytes, so the decrypted output can be compared byte for byte.
        new Random(7).nextBytes(big);
        // File ids 81 and 82 give the output names 81_big.png and 82_small.png in picturesAppDir.
        LoadInfoForDB first = queuedDownload(81, "big.png", big);
        LoadInfoForDB second = queuedDownload(82, "small.png", new byte[]{4, 5, 6});
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, new Intent()).create().startCommand(0, 1);
        // The first row must reach 8 before the pause is sent.
        waitUntil(() -> row(first).getStatus() == 8);
        service.withIntent(new Intent().putExtra("intent_load_pause", 1)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the pause starts the next one
        // Unlike the upload, the paused download still completes, and both rows end at 6.
        waitUntil(() -> row(first).getStatus() == 6 && row(second).getStatus() == 6);
        // Each output file must match its own plaintext, so neither download wrote into the
        // other's file.
        assertArrayEquals(big, Files.readAllBytes(new File(AppConstants.picturesAppDir + "81_big.png").toPath()));
        assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(new File(AppConstants.picturesAppDir + "82_small.png").toPath()));
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void folderOfMoreThanOneServerPageShowsEveryFile() throws Exception {
        int folder = folder();
        String[] keys = new String[101]; // the server pages 100 files
        // The Boolean slots start null, so allMatch(TRUE) also keeps waiting for callbacks that
        // have not run yet.
        Boolean[] ok = new Boolean[keys.length];
        String upToken = token();
        for (int i = 0; i < keys.length; i++) {
            final int n = i;
            // Each key is built from System.nanoTime at the moment of the call.
            keys[i] = "DD." + System.nanoTime() + ".png";
            // Each callback records whether the store accepted its put.
            store().put(new byte[]{1, 2, 3}, keys[i], upToken, (k, info, r) -> ok[n] = info.isOK(), null);
        }
        waitUntil(() -> java.util.Arrays.stream(ok).allMatch(Boolean.TRUE::equals));
        for (String key : keys) {
            // Each key is registered in the folder, with the key itself given as key1.
            call(userId, "DDAXMAddPic.ashx", "key1", key, "folderid", folder + "", "key", key);
        }
        PrivacyPicDetailActivity screen = Robolectric.buildActivity(PrivacyPicDetailActivity.class,
                new Intent(app(), PrivacyPicDetailActivity.class).putExtra("intent_title", "相册")
                        .putExtra("intent_folderid", folder).putExtra("intent_type", 0)).setup().get();
        GridView grid = screen.findViewById(R.id.privacy_area_pic_gridview);
        // 101 files need two server pages, 100 then 1; both the grid and the FileInfo table must
        // reach 101.
        waitUntil(() -> grid.getAdapter().getCount() == 101 && LitePal.count(FileInfo.class) == 101);
    }

    @Test
    public void thumbnailUrlWithAShortLastSegmentIsKeptWhole() {
        // The part after the underscore is 33 hex characters long.
        String url = "http://127.0.0.1/file/DD.320abc_" + "0123456789abcdef0123456789abcdef0";
        // cleanUrl must return this address unchanged.
        assertEquals(url, AppUtils.cleanUrl(url));
    }

    @Test
    public void folderDeleteRefusedOrUnreachableKeepsFilesAndSays() throws Exception {
        int folder = folder();
        // The file is registered on the server before the screen opens, so the grid loads it and
        // mirrors it into FileInfo.
        int id = addFile(folder, "x.png");
        PrivacyPicDetailActivity screen = Robolectric.buildActivity(PrivacyPicDetailActivity.class,
                new Intent(app(), PrivacyPicDetailActivity.class).putExtra("intent_title", "相册")
                        .putExtra("intent_folderid", folder).putExtra("intent_type", 0)).setup().get();
        GridView grid = screen.findViewById(R.id.privacy_area_pic_gridview);
        waitUntil(() -> grid.getAdapter().getCount() == 1 && LitePal.count(FileInfo.class) == 1);
        // another device already moved it to the bin: the server's reason shows
        call(userId, "XMDelFile.ashx", "type", "0", "folderid", folder + "", "id", id + "");
        // XMDelFile with type 0 has already removed the file on the server side while the screen
        // still shows it.
        screen.findViewById(R.id.title_icon).performClick();
        shadowOf(grid).performItemClick(0);
        deleteSelected(screen);
        // The toast must carry the server's own reason text.
        waitUntil(() -> "文件不存在".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The local FileInfo row survives the refusal.
        assertEquals(1, LitePal.count(FileInfo.class));
        // the server is down: the network message shows
        server.stop();
        // With the server stopped, the same delete fails on the network instead.
        deleteSelected(screen);
        waitUntil(() -> app().getString(R.string.operation_failed).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, LitePal.count(FileInfo.class));
        // The grid still shows the single file.
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void binRestoreRefusedShowsServerReasonAndKeepsItem() throws Exception {
        int id = addFile(folder(), "y.png");
        // The file is moved to the bin before the bin screen opens, so it is listed there.
        call(userId, "XMDelFile.ashx", "type", "0", "folderid", folder() + "", "id", id + "");
        PicRecoverActivity bin = Robolectric.buildActivity(PicRecoverActivity.class,
                new Intent(app(), PicRecoverActivity.class).putExtra("intent_type", 0)).setup().get();
        GridView grid = bin.findViewById(R.id.file_grid);
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        // emptied from the bin elsewhere meanwhile
        call(userId, "XMDelRecycle.ashx", "type", "0", "id", id + "");
        // XMDelRecycle has already removed the item from the bin on the server side.
        shadowOf(grid).performItemClick(0);
        bin.findViewById(R.id.restore_button).performClick();
        // Restoring asks for confirmation in a popup, and its OK button sends the request.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnOk).performClick();
        waitUntil(() -> "文件不存在".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The refused item stays in the grid.
        assertEquals(1, grid.getAdapter().getCount());
    }

    // ---- helpers ----

    private static void deleteSelected(PrivacyPicDetailActivity screen) {
        // Resetting toasts first means the caller's wait only sees a toast raised by this delete.
        ShadowToast.reset();
        // Delete opens a confirmation popup, and clicking its OK button sends the request.
        screen.findViewById(R.id.btn_delete).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_action_ok).performClick();
    }

    /** A waiting upload row of a 30 KB picture, as the album screen queues it. */
    private LoadInfoForDB queued(String name, String upToken) throws Exception {
        // Writes 30000 zero bytes into the cache dir, and the row's size is read back from the
        // file.
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[30000]);
        }
        LoadInfoForDB row = new LoadInfoForDB();
        // Load type 1 and status 1 make an upload row waiting in the account's first folder,
        // carrying the given token.
        row.setLoadType(1);
        row.setStatus(1);
        row.setPicType(0);
        row.setFileName(name);
        row.setFilePath(file.getPath());
        row.setSize(file.length());
        row.setFolderID(folder());
        row.setUpTokenPic(upToken);
        row.setUpTokenID("1");
        row.save();
        return row;
    }

    private static LoadInfoForDB row(LoadInfoForDB row) {
        // Re-reads the row by id, because the services change it in the database and the held
        // object does not follow.
        return LitePal.find(LoadInfoForDB.class, row.getId());
    }

    private String token() throws Exception {
        return token(userId);
    }

    private String token(String user) throws Exception {
        // DDXMGetToken returns the upload token at result.UpTokenPic; the user argument lets a
        // test fetch another account's token.
        return call(user, "DDXMGetToken.ashx").getJSONObject("result").getString("UpTokenPic");
    }

    private int folder() throws Exception {
        // The folder id of the first entry in the account's type-0 folder list.
        return call(userId, "DDAXMGetFolderList.ashx", "type", "0").getJSONArray("result").getJSONObject(0).getInt("FolderID");
    }

    /** Stores a picture and registers it, as a finished upload does. */
    private int addFile(int folder, String name) throws Exception {
        // A fresh key of the form DD.<nanoTime>.png.
        String key = "DD." + System.nanoTime() + ".png";
        Boolean[] ok = {null};
        store().put(new byte[]{1, 2, 3}, key, token(), (k, info, r) -> ok[0] = info.isOK(), null);
        // Waits for the store's callback and requires success before registering the key.
        waitUntil(() -> ok[0] != null);
        assertTrue(ok[0]);
        // DDAXMAddPic links the key to the folder under the given name; the returned FileID is the
        // id the delete and restore calls use.
        return call(userId, "DDAXMAddPic.ashx", "key1", name, "folderid", folder + "", "key", key)
                .getJSONObject("result").getInt("FileID");
    }

    /** The file store's uploader, as the app's services set it up. */
    private com.qiniu.android.storage.UploadManager store() {
        String host = app().getString(R.string.server_url).replaceAll("^https?://|/+$", "");
        return new com.qiniu.android.storage.UploadManager(new com.qiniu.android.storage.Configuration.Builder()
                .zone(new com.qiniu.android.common.FixedZone(new String[]{host})).build());
    }

    /** A waiting download row of a file stored encrypted, as the folder screen queues it. */
    private LoadInfoForDB queuedDownload(int fileId, String name, byte[] plain) throws Exception {
        // Keeps the name's extension: small.png gives DD.<nanoTime>.png.
        String key = "DD." + System.nanoTime() + name.substring(name.lastIndexOf('.'));
        Boolean[] ok = {null};
        // The plaintext is encrypted with FileCrypto before it is stored, so the service must
        // decrypt it on download.
        store().put(FileCrypto.encrypt(plain), key, token(), (k, info, r) -> ok[0] = info.isOK(), null);
        waitUntil(() -> ok[0] != null);
        assertTrue(ok[0]);
        LoadInfoForDB row = new LoadInfoForDB();
        row.setLoadType(2);
        row.setStatus(1);
        row.setFileID(fileId);
        row.setFileName(name);
        // The download address is the server's file/ path for the stored key.
        row.setFilePath(server.baseUrl() + "file/" + key);
        row.save();
        return row;
    }

    /** Posts as the screens do; XMAddUser signs timestamp and imei, the rest timestamp and user id. */
    private static JSONObject call(String user, String action, String... params) throws Exception {
        // One timestamp serves both as the field and in the signature.
        long ts = System.currentTimeMillis();
        Map<String, String> map = new HashMap<>();
        map.put("timestamp", ts + "");
        map.put("userid", user);
        // params must come as name, value pairs; each name is put into the request map.
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        // Signs the timestamp with the imei when one is given, and with the user id otherwise.
        map.put("token", TokenUtils.sign(ts + "", map.containsKey("imei") ? map.get("imei") : user));
        String[] reply = {null};
        // The reply arrives in a callback, so it is written into a one-slot array that waitUntil
        // polls.
        HttpClient2.post(app(), action, map, r -> reply[0] = r);
        waitUntil(() -> reply[0] != null);
        return new JSONObject(reply[0]);
    }
}
