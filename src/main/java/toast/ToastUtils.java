package toast;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.support.AppContext;

/**
 * Short toasts from any thread: the toast is posted to the main looper.
 */
public class ToastUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(final int resId) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
