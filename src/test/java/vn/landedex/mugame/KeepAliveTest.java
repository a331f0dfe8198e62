/*
 * Checks the keep-alive path of MuActivity under Robolectric. setKeepAlive(true) takes the two
 * static Wi-Fi locks, and while the activity sits in the background MuKeepService runs as a
 * foreground service with an ongoing notification. Each test starts from a freshly set-up activity
 * whose stopped-service queue has been drained. The tests then read the start and stop requests
 * from the ShadowApplication queues in the order the lifecycle calls produce them.
 */
package vn.landedex.mugame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    ActivityController<MuActivity> c;
    ShadowApplication app;

    @Before public void start() {
        // The lock fields are static, so they outlive a test; clearing them first means
        // locksHeld() sees only locks this activity created.
        MuActivity.sWifiHighPerf = MuActivity.sWifiLowLatency = null;
        c = Robolectric.buildActivity(MuActivity.class).setup();
        app = shadowOf(c.get().getApplication());
        // Setup may already queue stop requests, so draining them makes each later
        // getNextStoppedService() call show only the stops the test itself causes.
        while (app.getNextStoppedService() != null) {}
    }

    static boolean isKeepService(Intent i) {
        return i != null && i.getComponent().getClassName().equals(MuKeepService.class.getName());
    }

    /**
     * Both locks must be held; a single lock held counts as false.
     */
    static boolean locksHeld() { return MuActivity.sWifiHighPerf.isHeld() && MuActivity.sWifiLowLatency.isHeld(); }

    @Test public void keepAliveRunsTheServiceWhileInTheBackground() {
        c.get().setKeepAlive(true);
        assertTrue(locksHeld());
        // With keep-alive on, pausing is what queues the start of MuKeepService.
        c.pause();
        Intent started = app.getNextStartedService();
        assertTrue(isKeepService(started));

        MuKeepService s = Robolectric.buildService(MuKeepService.class, started).create().get();
        // The intent the activity sent is replayed into a real service instance, so the
        // notification checked below comes from that request.
        assertEquals(Service.START_NOT_STICKY, s.onStartCommand(started, 0, 1));
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(MuKeepService.kChannel, n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MuActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Coming back to the foreground must queue a stop for the same service.
        c.resume();
        assertTrue(isKeepService(app.getNextStoppedService()));
        c.get().setKeepAlive(false);
        assertFalse(MuActivity.sWifiHighPerf.isHeld() || MuActivity.sWifiLowLatency.isHeld());
    }

    @Test public void serviceOnlyWhenWantedLocksKeptOnRecreateAndReleasedOnFinish() {
        // Keep-alive is off here, so pausing must queue no service start.
        c.pause();
        assertNull(app.getNextStartedService());
        c.resume();
        c.get().setKeepAlive(true);
        // Recreating the activity must leave the static locks held.
        c.recreate();
        assertTrue(locksHeld());
        while (app.getNextStoppedService() != null) {}
        c.get().finish();
        c.pause().stop();
        // After finish(), pausing and stopping still queue no stop; only destroy below does, and
        // it also releases both locks.
        assertNull(app.getNextStoppedService());
        c.destroy();
        assertTrue(isKeepService(app.getNextStoppedService()));
        assertFalse(MuActivity.sWifiHighPerf.isHeld() || MuActivity.sWifiLowLatency.isHeld());
    }

    @Test public void serviceStopsItselfWhenItCannotGoForeground() {
        MuKeepService s = Robolectric.buildService(MuKeepService.class).create().get();
        // startForeground is made to throw, and the service must answer by stopping itself.
        shadowOf(s).setThrowInStartForeground(new IllegalStateException());
        s.onStartCommand(new Intent(), 0, 1);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
