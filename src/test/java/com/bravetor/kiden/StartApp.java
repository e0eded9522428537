package com.bravetor.kiden;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): the backend replacement comes up, the LAUNCHER
 * activity runs under Robolectric with its main looper going, and each screen that opens is written as a PNG
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = AppRun.launch();
        for (int i = 1; screen != null; i++) {
            AppRun.runUntil(Long.getLong("kiden.screenMillis", 4000), () -> false);
            System.out.println("screen: " + AppRun.screen(screen, i + "-" + screen.getClass().getSimpleName()));
            screen = AppRun.next();
        }
    }
}
