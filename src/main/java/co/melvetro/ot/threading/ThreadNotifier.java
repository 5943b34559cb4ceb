/*
 * Auto-reset signal: sendSignal sets the flag and wakes one waiter. waitForSignal returns once the
 * flag is set or the timeout passes, and clears the flag either way; a signal sent before the wait
 * is not lost.
 */
package co.melvetro.ot.threading;

import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadNotifier {
    private final AtomicBoolean signal;

    public ThreadNotifier() {
        signal = new AtomicBoolean(false);
    }

    public void waitForSignal() {
        waitForSignal(-1);
    }

    public void waitForSignal(final long timeout) {
        final long start = System.currentTimeMillis();
        while (!signal.get() && (timeout <= 0 || System.currentTimeMillis() < start + timeout))
            try {
                synchronized (signal) {
                    if (!signal.get())
                        signal.wait(Math.max(0, timeout));
                }
            } catch (InterruptedException ignored) {
            }
        signal.set(false);
    }

    public void sendSignal() {
        synchronized (signal) {
            signal.set(true);
            signal.notify();
        }
    }

    public void resetSignal() {
        synchronized (signal) {
            signal.set(false);
        }
    }
}
