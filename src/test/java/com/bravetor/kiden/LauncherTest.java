package com.bravetor.kiden;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsItsContentView() throws Exception {
        Activity welcome = AppRun.launch();
        assertTrue(welcome instanceof Welcome);
        assertNotNull(welcome.findViewById(android.R.id.content));
        assertTrue(((android.view.ViewGroup) welcome.findViewById(android.R.id.content)).getChildCount() > 0);
    }
}
