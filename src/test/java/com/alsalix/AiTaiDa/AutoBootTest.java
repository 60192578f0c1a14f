/*
 * Checks that a boot-completed broadcast makes the app start the push activity in a new task and
 * start AutoBootService. Robolectric delivers the broadcast and records each start.
 */
package com.alsalix.AiTaiDa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.ui.PushActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoBootTest {
    @Test
    public void bootOpensThePushScreenInANewTaskAndStartsTheBootService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered through the main looper, which must be idled before the
        // receiver has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), started.getComponent().getClassName());
        // The flags must equal NEW_TASK exactly, so any extra flag fails the test. A start from a
        // non-activity context needs that flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertEquals(AutoBootService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
