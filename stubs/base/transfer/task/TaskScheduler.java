// Stand-in for the transfer library's base.transfer.task.TaskScheduler (not served): the transfer
// tasks it schedules are the com.lzy.okserver downloads; cancelAll() stops every one of them.
package base.transfer.task;

import com.lzy.okserver.OkDownload;

public final class TaskScheduler {
    private static final TaskScheduler INSTANCE = new TaskScheduler();

    private TaskScheduler() {
    }

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public void cancelAll() {
        OkDownload.getInstance().pauseAll();
    }
}
