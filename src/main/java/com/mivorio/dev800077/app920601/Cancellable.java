package com.mivorio.dev800077.app920601;

/**
 * Lets a long load or save be stopped from another thread.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
