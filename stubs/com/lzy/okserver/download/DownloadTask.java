// Stand-in for OkServer's com.lzy.okserver.download.DownloadTask (library not served): downloads one
// URL into folder/fileName over okhttp3 (client, retries and common headers from OkGo) on its own
// thread; onStart/onProgress/onError/onFinish reach the registered listeners on the main thread.
package com.lzy.okserver.download;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadTask {
    private static final long PROGRESS_INTERVAL_MS = 300;

    public final Progress progress;
    private final GetRequest<File> request;
    private final Map<Object, DownloadListener> listeners = new LinkedHashMap<>();
    private Call call;
    /** Bumped by pause/restart, so that callbacks of an older run are dropped. */
    private int run;

    public DownloadTask(String tag, GetRequest<File> request) {
        this.request = request;
        progress = new Progress();
        progress.tag = tag;
        progress.url = request.getUrl();
    }

    public DownloadTask(Progress record) {
        progress = record;
        request = OkGo.get(record.url);
    }

    public DownloadTask fileName(String fileName) {
        progress.fileName = fileName;
        return this;
    }

    public DownloadTask folder(String folder) {
        progress.folder = folder;
        return this;
    }

    /** Stores the task's record in DownloadManager. */
    public DownloadTask save() {
        DownloadManager.getInstance().replace(progress);
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        synchronized (listeners) {
            listeners.put(listener.tag, listener);
        }
        return this;
    }

    public void unRegister(String tag) {
        synchronized (listeners) {
            listeners.remove(tag);
        }
    }

    /** Stops the running download; no further callbacks of that run are delivered. */
    public synchronized void pause() {
        // In this stub a pause ends the run without any callback, since callbacks still queued for
        // the old run are dropped; OkServer itself tells the listeners of a pause through
        // onProgress with status PAUSE.
        run++;
        if (call != null) {
            call.cancel();
            call = null;
        }
        if (progress.status == Progress.LOADING) {
            progress.status = Progress.PAUSE;
        }
    }

    /** Drops any earlier file and starts the download from the first byte. */
    public synchronized void restart() {
        pause();
        if (progress.fileName == null) {
            // When no file name was given, this stub takes the last path segment of the URL;
            // OkServer also looks at the response headers (Content-Disposition) to name the file.
            progress.fileName = Uri.parse(progress.url).getLastPathSegment();
        }
        File file = new File(progress.folder, progress.fileName);
        file.delete();
        progress.filePath = file.getAbsolutePath();
        progress.fraction = 0;
        progress.currentSize = 0;
        progress.totalSize = -1;
        progress.speed = 0;
        progress.exception = null;
        progress.status = Progress.LOADING;
        final int thisRun = run;
        deliver(thisRun, new Callback() {
            @Override
            public void call(DownloadListener listener) {
                listener.onStart(progress);
            }
        });
        // Each run gets a new thread of its own here, so any number of tasks download at once;
        // OkDownload runs its tasks on its own thread pool, which limits how many run together.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(thisRun, file);
            }
        }, "download").start();
    }

    private void download(final int thisRun, final File file) {
        Request.Builder builder = new Request.Builder().url(progress.url);
        addHeaders(builder, OkGo.getInstance().getCommonHeaders());
        addHeaders(builder, request.getHeaders());
        Response response = null;
        for (int attempt = 0; response == null; attempt++) {
            Call thisCall;
            synchronized (this) {
                if (thisRun != run) return;
                thisCall = call = OkGo.getInstance().getOkHttpClient().newCall(builder.build());
            }
            try {
                response = thisCall.execute();
            } catch (IOException e) {
                if (attempt >= OkGo.getInstance().getRetryCount() || thisCall.isCanceled()) {
                    fail(thisRun, e);
                    return;
                }
            }
        }
        try (Response r = response) {
            ResponseBody body = r.body();
            if (!r.isSuccessful() || body == null) {
                throw new IOException("HTTP " + r.code() + " for " + progress.url);
            }
            progress.totalSize = body.contentLength();
            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            // In this stub the file is always written from its first byte and no Range header is
            // sent, so a download cannot be resumed; OkServer continues from the bytes already on
            // disk when a paused task is started again.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long lastTime = SystemClock.elapsedRealtime();
                long lastSize = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress.currentSize += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastTime >= PROGRESS_INTERVAL_MS) {
                        progress.speed = (progress.currentSize - lastSize) * 1000 / (now - lastTime);
                        progress.fraction = progress.totalSize > 0 ? (float) progress.currentSize / progress.totalSize : 0;
                        lastTime = now;
                        lastSize = progress.currentSize;
                        deliver(thisRun, new Callback() {
                            @Override
                            public void call(DownloadListener listener) {
                                listener.onProgress(progress);
                            }
                        });
                    }
                }
            }
            synchronized (this) {
                if (thisRun != run) return;
                progress.totalSize = progress.currentSize;
                progress.fraction = 1;
                progress.status = Progress.FINISH;
                call = null;
            }
            deliver(thisRun, new Callback() {
                @Override
                public void call(DownloadListener listener) {
                    listener.onProgress(progress);
                    listener.onFinish(file, progress);
                }
            });
        } catch (IOException e) {
            fail(thisRun, e);
        }
    }

    private static void addHeaders(Request.Builder builder, HttpHeaders headers) {
        for (String name : headers.getNames()) {
            builder.header(name, headers.get(name));
        }
    }

    private void fail(int thisRun, IOException e) {
        synchronized (this) {
            if (thisRun != run) return;
            progress.status = Progress.ERROR;
            progress.exception = e;
            call = null;
        }
        deliver(thisRun, new Callback() {
            @Override
            public void call(DownloadListener listener) {
                listener.onError(progress);
            }
        });
    }

    /** Runs the callback for every registered listener on the main thread, unless the run is over. */
    private void deliver(final int thisRun, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<DownloadListener> targets;
                synchronized (DownloadTask.this) {
                    if (thisRun != run) return;
                }
                synchronized (listeners) {
                    targets = new ArrayList<>(listeners.values());
                }
                for (DownloadListener listener : targets) {
                    callback.call(listener);
                }
            }
        });
    }

    private interface Callback {
        void call(DownloadListener listener);
    }
}
