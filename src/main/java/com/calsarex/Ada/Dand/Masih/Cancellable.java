package com.calsarex.Ada.Dand.Masih;

/**
 * Work that can be asked to stop; the worker polls isCancelled().
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
