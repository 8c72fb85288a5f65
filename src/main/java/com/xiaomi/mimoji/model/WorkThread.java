/*
 * A named HandlerThread whose single looper runs posted work one task at a time. AppModel starts
 * it in init and posts initSdk's setup through getHandler, and messages are routed by their what
 * code.
 */
package com.xiaomi.mimoji.model;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Sub thread for all works, like model init
 */

public class WorkThread extends HandlerThread {

    public static final int INIT_MODEL = 1;
    public static final int SAVE_CHANGE_TO_WAV = 2;
    public static final int CONVERT_WAV_TO_MP3 = 3;

    private Context context;
    private WorkHandler workHandler;

    public WorkThread(Context context) {
        super("WorkThread");
        this.context = context;
    }

    /**
     * Call only after start(): getLooper waits until the looper is ready and returns null if the
     * thread is not alive. The handler is created on the first call and reused afterwards.
     */
    public Handler getHandler() {
        if (workHandler == null) {
            workHandler = new WorkHandler(getLooper());
        }
        return workHandler;
    }

    private class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == INIT_MODEL) {

            } else if (msg.what == SAVE_CHANGE_TO_WAV) {

            } else if (msg.what == CONVERT_WAV_TO_MP3) {

            }
        }
    }
}
