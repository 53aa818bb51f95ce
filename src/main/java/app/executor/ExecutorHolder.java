package app.executor;

import java.util.concurrent.Executors;

/**
 * Any kind other than 1 takes a new kind-1 holder as its lock, so construction recurses exactly
 * one level.
 */
public final class ExecutorHolder extends support.EnumSupport {

    public final Object lock;

    public static volatile ExecutorHolder instance;

    // Kind 1 sets up the default pool; any other kind wraps a kind-1 holder.
    public ExecutorHolder(int kind) {
        switch (kind) {
            case 1:
                this.lock = new Object();
                Executors.newFixedThreadPool(4, new FrameDescriber());
                return;
            default:
                this.lock = new ExecutorHolder(1);
                return;
        }
    }

}
