/*
 * Unbinds the host's service and clears its bound flag, connection and callback before notifying
 * the host.
 */
package app.review;

public final class ServiceUnbinder extends ServiceTask {
    public final ReviewHost host;

    public ServiceUnbinder(ReviewHost host) {
        this.host = host;
    }

    @Override
    public final void unbind() {
        if (host.getConnection()!= null) {
            host.getLogger().log("Unbind from service.");
            host.getContext().unbindService(host.getServiceConnection());
            host.setBound(false);
            host.setConnection(null);
            host.setCallback(null);
        }
        // Runs even when no connection was set, so the host is notified either way.
        host.onUnbound();
    }
}
