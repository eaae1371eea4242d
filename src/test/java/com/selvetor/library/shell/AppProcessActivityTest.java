/*
 * Checks AppProcessActivity's focused-activity lookup and RootShellExecutor against a device
 * folder served by the daemon from the Device rule.
 */
package com.selvetor.library.shell;

import com.selvetor.vtools.services.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import common.RootShellExecutor;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppProcessActivityTest {
    /**
     * A fresh temporary folder and daemon for each test, stopped and removed afterwards.
     */
    @Rule
    public Host.Device device = new Host.Device();

    private static String focused() throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> new AppProcessActivity().getFocusedActivity(c));
    }

    @Test
    public void focusedActivityFromTheActivityDump() throws Exception {
        // The short form ".MainActivity" is expanded with the package name, so
        // com.example/.MainActivity gives com.example/com.example.MainActivity.
        Host.write(device.getRoot(), "dumpsys/activity", "ACTIVITY MANAGER ACTIVITIES\n"
                + "    mResumedActivity: ActivityRecord{1a2b u0 com.example/.MainActivity t12}\n");
        assertEquals("com.example/com.example.MainActivity", focused());

        Host.write(device.getRoot(), "dumpsys/activity", "ACTIVITY MANAGER ACTIVITIES\n  (nothing)\n");
        // Without an mResumedActivity line, the result is an empty string, not null.
        assertEquals("", focused());
    }

    @Test
    public void rootShellRunsThroughTheDaemonAndIsEmptyWithoutIt() throws Exception {
        // The command's output comes back with its trailing newline. Once the daemon is stopped,
        // the same call gives an empty string instead of throwing.
        assertEquals("hello\n", RootShellExecutor.execute("exec-shell", "echo hello", 5000L));
        device.daemon.stop();
        assertEquals("", RootShellExecutor.execute("exec-shell", "echo hello", 5000L));
    }
}
