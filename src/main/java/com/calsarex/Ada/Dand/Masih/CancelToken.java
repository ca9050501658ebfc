package com.calsarex.Ada.Dand.Masih;

/**
 * A cancel flag shared between the thread that cancels and the one that works.
 */
public class CancelToken implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
