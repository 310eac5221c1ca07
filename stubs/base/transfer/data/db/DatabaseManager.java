// Stand-in for the transfer library's base.transfer.data.db.DatabaseManager (not served): its store
// is the download records that com.lzy.okgo.db.DownloadManager keeps; reset() empties it.
package base.transfer.data.db;

import com.lzy.okgo.db.DownloadManager;

public final class DatabaseManager {
    private static final DatabaseManager INSTANCE = new DatabaseManager();

    private DatabaseManager() {
    }

    public static DatabaseManager getInstance() {
        return INSTANCE;
    }

    public void reset() {
        DownloadManager.getInstance().clear();
    }
}
