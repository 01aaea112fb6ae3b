package app.review;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.IInterface;

/**
 * The binding state ServiceUnbinder works on. Nothing implements it yet.
 */
public interface ReviewHost {

    IInterface getConnection();

    Logger getLogger();

    Context getContext();

    ServiceConnection getServiceConnection();

    void setBound(boolean bound);

    void setConnection(IInterface connection);

    void setCallback(ReviewCallback callback);

    void onUnbound();

    /**
     * Receives the host's diagnostic lines.
     */
    interface Logger {
        void log(String message);
    }
}
