package app.review;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ReviewServiceProxy implements IInterface {
    public final String descriptor;
    public final IBinder binder;

    // The descriptor argument is ignored; the in-app review service token is always used.
    public ReviewServiceProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = "com.google.android.play.core.inappreview.protocol.IInAppReviewService";
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    public final Parcel obtainParcel() {
        Parcel data = Parcel.obtain();
        // The receiving service checks this token before reading the rest of the parcel.
        data.writeInterfaceToken(descriptor);
        return data;
    }

    // Always sends transaction code 2 as a one-way call, whatever code is passed.
    public final void transact(int transactionCode, Parcel data) throws RemoteException {
        try {
            // The reply is null because one-way calls return at once with no response.
            binder.transact(2, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Recycled even when transact throws, so callers must not touch data afterwards.
            data.recycle();
        }
    }
}
