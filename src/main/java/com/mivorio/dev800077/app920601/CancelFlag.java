package com.mivorio.dev800077.app920601;

/**
 * A Cancellable that only records the request: the load or save checks it as it goes.
 */
public class CancelFlag implements Cancellable {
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
