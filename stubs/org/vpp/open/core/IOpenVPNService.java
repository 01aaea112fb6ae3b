// Stand-in for the OpenVPN engine's service interface (org.vpp.open.core.IOpenVPNService, an AIDL
// interface). The service runs in the app process, so only the local binder is supported.
package org.vpp.open.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNService extends IInterface {

    /**
     * Stops the running session; the argument is ignored.
     */
    boolean stopVpn(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNService {

        private static final String DESCRIPTOR = "org.vpp.open.core.IOpenVPNService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder or for a binder that is not this process's service.
         */
        public static IOpenVPNService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOpenVPNService) {
                return (IOpenVPNService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
