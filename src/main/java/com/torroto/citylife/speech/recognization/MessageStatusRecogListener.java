package com.torroto.citylife.speech.recognization;

import android.os.Handler;
import android.os.Message;

/**
 * Posts each status to the handler: what = the IStatus code, obj = a text (never null). A final
 * result (or a recognition error) comes as STATUS_FINISHED with arg2 = 1 and obj = the recognised
 * text (or the error text, which holds "识别错误" and "错误码").
 */
public class MessageStatusRecogListener extends StatusRecogListener {
    private final Handler handler;

    public MessageStatusRecogListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onAsrReady() {
        super.onAsrReady();
        send("引擎就绪，可以开始说话。", false);
    }

    @Override
    public void onAsrBegin() {
        super.onAsrBegin();
        send("检测到用户说话", false);
    }

    @Override
    public void onAsrEnd() {
        super.onAsrEnd();
        send("检测到用户说话结束", false);
    }

    @Override
    public void onAsrFinalResult(String[] results) {
        super.onAsrFinalResult(results);
        send(results.length > 0 ? results[0] : "", true);
    }

    @Override
    public void onAsrFinishError(int errorCode, String errorMessage) {
        super.onAsrFinishError(errorCode, errorMessage);
        send("识别错误, 错误码：" + errorCode + " ," + errorMessage, true);
    }

    @Override
    public void onAsrExit() {
        super.onAsrExit();
        send("识别引擎结束并空闲中", false);
    }

    private void send(String text, boolean isFinal) {
        if (handler != null) {
            Message msg = Message.obtain(handler, status, text);
            msg.arg2 = isFinal ? 1 : 0;
            msg.sendToTarget();
        }
    }
}
