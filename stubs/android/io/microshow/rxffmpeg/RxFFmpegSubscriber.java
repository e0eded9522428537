// Stand-in for rxffmpeg's RxFFmpegSubscriber: the callbacks of a command run by RxFFmpegInvoke.
package io.microshow.rxffmpeg;

public abstract class RxFFmpegSubscriber {
    public abstract void onFinish();

    public abstract void onProgress(int progress);

    public abstract void onCancel();

    public abstract void onError(String message);
}
