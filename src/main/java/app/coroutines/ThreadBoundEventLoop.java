/*
 * Event loop tied to the thread returned by getThread. unparkOtherThread wakes that thread with
 * LockSupport.unpark, but only when the caller is some other thread.
 */
package app.coroutines;

import java.util.concurrent.locks.LockSupport;

public abstract class ThreadBoundEventLoop extends EventLoop {

    protected abstract Thread getThread();


    protected final void unparkOtherThread() {
        Thread thread = getThread();
        if (Thread.currentThread() != thread) {
            kotlinx.coroutines.AbstractTimeSourceKt.getTimeSource();
            LockSupport.unpark(thread);
        }
    }
}
