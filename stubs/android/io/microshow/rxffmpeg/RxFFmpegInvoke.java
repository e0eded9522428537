// Stand-in for rxffmpeg's RxFFmpegInvoke: no encoder here; a command's output file (its last word) is a copy of its input (after -i).
package io.microshow.rxffmpeg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public Command runCommandRxJava(String[] command) {
        return new Command(command);
    }

    public static class Command {
        private final String[] words;

        Command(String[] words) {
            this.words = words;
        }

        /** Copies on a worker thread, reporting progress in percent, then onFinish or onError. */
        public void subscribe(final RxFFmpegSubscriber subscriber) {
            new Thread(() -> {
                int i = Arrays.asList(words).indexOf("-i");
                if (i < 0 || i + 1 >= words.length - 1) {
                    subscriber.onError("no input or output in command");
                    return;
                }
                File in = new File(words[i + 1]), out = new File(words[words.length - 1]);
                out.getAbsoluteFile().getParentFile().mkdirs();
                try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    long done = 0, size = Math.max(1, in.length());
                    int n, percent = -1;
                    while ((n = is.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        done += n;
                        if (percent != (int) (done * 100 / size)) {
                            percent = (int) (done * 100 / size);
                            subscriber.onProgress(percent);
                        }
                    }
                } catch (Exception e) {
                    subscriber.onError(e.toString());
                    return;
                }
                subscriber.onFinish();
            }).start();
        }
    }
}
