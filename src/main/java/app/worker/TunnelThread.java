/*
 * Thread whose run method invokes the supplied service task once on the new thread and ignores its
 * return value.
 */
package app.worker;

import com.elnonix.vpn.core.ServiceSupplier;

public final class TunnelThread extends Thread {

    public final ServiceSupplier task;

    public TunnelThread(ServiceSupplier task) {
        super();
        this.task = task;
    }

    @Override
    public final void run() {
        task.invoke();
    }
}
