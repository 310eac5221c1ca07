// Stand-in for OkServer's com.lzy.okserver.OkDownload (library not served): one DownloadTask per tag.
package com.lzy.okserver;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OkDownload {
    private static final OkDownload INSTANCE = new OkDownload();
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<>();

    public static OkDownload getInstance() {
        return INSTANCE;
    }

    /** The task of this tag, created from the request if there is none yet. */
    public static DownloadTask request(String tag, GetRequest<File> request) {
        synchronized (INSTANCE.tasks) {
            DownloadTask task = INSTANCE.tasks.get(tag);
            if (task == null) {
                task = new DownloadTask(tag, request);
                INSTANCE.tasks.put(tag, task);
            }
            return task;
        }
    }

    /** Recreates the tasks of stored records that have no task yet (they stay idle). */
    public static List<DownloadTask> restore(List<Progress> records) {
        List<DownloadTask> restored = new ArrayList<>();
        synchronized (INSTANCE.tasks) {
            for (Progress record : records) {
                // Only the newly created tasks are returned; OkDownload also returns the tasks it
                // already holds.
                if (!INSTANCE.tasks.containsKey(record.tag)) {
                    DownloadTask task = new DownloadTask(record);
                    INSTANCE.tasks.put(record.tag, task);
                    restored.add(task);
                }
            }
        }
        return restored;
    }

    public DownloadTask getTask(String tag) {
        synchronized (tasks) {
            return tasks.get(tag);
        }
    }

    public void pauseAll() {
        synchronized (tasks) {
            for (DownloadTask task : tasks.values()) {
                task.pause();
            }
        }
    }
}
