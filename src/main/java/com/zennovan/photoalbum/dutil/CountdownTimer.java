/*
 * A single shared countdown runs in whole seconds on a daemon Timer, and each step is relayed to a
 * listener through a Handler. start() resets the count and cancels any earlier run. It then sends
 * an immediate tick, and a task decrements the count once per second. Ticks and the finish are
 * passed to the Handler as message codes 0 and 1. The Handler is bound to the thread that first
 * calls getInstance(), so the listener methods run there. Set the listener before start(), because
 * the first tick is sent immediately.
 */
package com.zennovan.photoalbum.dutil;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {

    /**
     * The messages carry no value, so onTick reads this field when the message is handled, not
     * when it was sent.
     */
    private long remainingSeconds;

    private Timer timer;
    private TimerTask tickTask;
    private CountdownListener listener;


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    listener.onTick(remainingSeconds);
                    break;
                case 1:
                    listener.onFinish();
                    break;
            }
        }
    };

    public static CountdownTimer getInstance(){
        if(instance == null){
            instance = new CountdownTimer();
        }
        return instance;
    }

    private static CountdownTimer instance;

    /**
     * timer is null before the first start() and again after a countdown reaches zero.
     */
    public boolean isStopped(){
        return timer == null;
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    public synchronized void start(long seconds){
        remainingSeconds = seconds;
        if(timer != null){
            timer.cancel();
        }
        if(tickTask != null){
            tickTask.cancel();
        }

        tickTask = new CountdownTask();

        // A daemon thread, so a pending countdown does not keep the process alive.
        timer = new Timer(true);
        timer.schedule(tickTask, 1000, 1000);//启动timer
        // The first tick reports the full count. start(3) gives ticks 3, 2 and 1, one second
        // apart, and onFinish about three seconds after the call.
        handler.sendEmptyMessage(0);
    }

    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the Timer thread while the handler reads the field on its own thread.
            // It holds the same lock as start, and a task that a restart replaced does nothing.
            synchronized (CountdownTimer.this) {
                if (tickTask != this) {
                    return;
                }
                remainingSeconds--;

                if(remainingSeconds <= 0){
                    timer.cancel();
                    tickTask.cancel();
                    timer = null;
                    handler.sendEmptyMessage(1);
                } else{
                    handler.sendEmptyMessage(0);
                }
            }
        }
    }

    public interface CountdownListener{
        void onTick(long secondsUntilFinished);
        void onFinish();
    }
}
