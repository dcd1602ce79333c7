/*
 * Delivers the initialization outcome to the host's listener; InitTask posts it to the main
 * thread.
 */
package com.zenrovik.coupon;

public class InitCallbackTask implements Runnable {

    public final InitTask owner;

    public final boolean success;

    public InitCallbackTask(InitTask owner, boolean success) {
        this.owner = owner;
        this.success = success;
    }

    @Override
    public void run() {
        // The listener is the handler held by the owning InitTask; a null handler means no one is
        // notified.
        SdkInitializedListener listener = owner.handler;
        if (listener != null) {
            listener.onInitialized(success);
        }
    }
}
