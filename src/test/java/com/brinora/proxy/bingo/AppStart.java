package com.brinora.proxy.bingo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import backend.BackendServer;

/**
 * The start: with the backend stand-in running, launches the manifest's launcher activity as the
 * system does and lets the app run its own start until it waits for the user. Prints the screens
 * it reaches and the requests the backend answered, and writes target/start.png of the last one.
 * Taps nothing. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * (add -Dstart.backend=down to start with the backend unreachable).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        BackendServer backend = TestSupport.backend();
        if ("down".equals(System.getProperty("start.backend"))) {
            // -Dstart.backend=down: a port nobody listens on, to see the retry dialog.
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                System.setProperty("bingo.server", "http://127.0.0.1:" + s.getLocalPort());
            }
        }
        System.out.println("backend: " + System.getProperty("bingo.server"));
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // Start each activity the app asks for, as the host would, until none follows for 20 s.
        while (intent != null) {
            String name = intent.getComponent().getClassName();
            System.out.println("screen: " + name);
            screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent)
                    .setup().get();
            TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
            intent = shadowOf(app).getNextStartedActivity();
        }
        View[] windows = {screen.getWindow().getDecorView(), null};
        if (screen instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                    System.out.println("dialog: " + f.getClass().getName());
                    windows[1] = ((DialogFragment) f).getDialog().getWindow().getDecorView();
                }
            }
        }
        System.out.println("waiting for the user on: " + screen.getClass().getName());
        System.out.println("backend requests:");
        for (String line : backend.requests()) {
            System.out.println("  " + line);
        }

        View decor = windows[0];
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (windows[1] != null) {
            // A dialog window sits centred over the screen.
            canvas.translate((decor.getWidth() - windows[1].getWidth()) / 2f,
                    (decor.getHeight() - windows[1].getHeight()) / 2f);
            windows[1].draw(canvas);
        }
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }
}
