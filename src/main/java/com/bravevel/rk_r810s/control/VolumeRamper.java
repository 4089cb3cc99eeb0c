/*
 * Moves a volume value up or down repeatedly while held, with steps that grow over time, and
 * reports every value to a VolumeListener. start sets the direction, applies one step at once and
 * starts a Timer whose ticks post message 0 to a Handler, so stepVolume runs on the handler's
 * thread. stop cancels the timer and drops queued ticks. setVolume seeds the starting value, and
 * setVolumeListener must be called before start.
 */
package com.bravevel.rk_r810s.control;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class VolumeRamper {
    private int minVolume;
    private int maxVolume;
    private int volume;
    private int stepSize;
    private boolean running;
    /**
     * 0 raises the volume and 1 lowers it; any other value leaves it unchanged but still reports
     * it.
     */
    private int direction;
    private int stepCount;
    private VolumeListener volumeListener;

    public VolumeRamper() {
        super();
    }

    @SuppressLint("ValidFragment")
    public VolumeRamper(int minVolume, int maxVolume) {
        super();
        this.minVolume = minVolume;
        this.maxVolume = maxVolume;
    }

    Timer timer;
    TimerTask timerTask;
    /**
     * Created without a Looper argument, so it runs on the looper of the thread that builds the
     * ramper.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    stepVolume();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 开始计时器
     */
    private void startTimer() {
        // A start while already running keeps the existing timer and step count; only the
        // direction and the immediate step apply.
        if (!running) {
            // 用来专门执行定时任务的类
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            };
            // 500ms后开始，每200ms调整一次音量
            timer.schedule(timerTask, 500, 200);
            running = true;
            stepCount = 0;
        }
    }

    /**
     * 停止计时器
     */
    private void stopTimer() {
        if (running) {
            // Removing queued messages keeps a tick that was already posted from stepping after
            // stop.
            handler.removeMessages(0);
            timer.cancel();
            timer = null;
            timerTask.cancel();
            timerTask = null;
            running = false;
        }
    }

    private void stepVolume() {
        // Steps 1-4 add 1, steps 5-9 add 3, and later steps add 10; ramping up from 0 gives 4
        // after step 4, 19 after step 9 and 29 at step 10.
        stepCount++;
        if (stepCount < 5) {
            stepSize = 1;
        } else if (stepCount < 10) {
            stepSize = 3;
        } else {
            stepSize = 10;
        }

        if (direction == 0) {
            volume += stepSize;
            if (volume >= maxVolume) {
                volume = maxVolume;
            }
        } else if (direction == 1) {
            volume -= stepSize;
            if (volume < minVolume) {
                volume = minVolume;
            }
        }
        // The listener hears every step, even when the value stays pinned at a limit.
        volumeListener.onVolumeChanged(volume);
    }

    public void stop() {
        stopTimer();
    }

    public void start(int direction) {
        this.direction = direction;
        startTimer();
        stepVolume();
    }

    public void setVolumeListener(VolumeListener volumeListener) {
        this.volumeListener = volumeListener;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
