/*
 * What the tests share: a fresh start for Ucr10's per-process state, which Robolectric keeps from
 * one test to the next while it gives each test a new Application, and a wait that runs the main
 * looper until a condition holds.
 */
package in.mitazo.ucr10;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

final class Host {

    private Host() {
    }

    /** As in a new process: no receivers registered, no request waiting. */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(Ucr10.class, "receiversRegistered", false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(Ucr10.class, "PENDING")).clear();
    }

    /** Runs the main looper until the condition holds; fails after 5 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }
}
