package util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A layout shown as a dialog, built by DialogFactory. One instance can be shown and dismissed
 * again and again; its handler binds the views each time they are created.
 */
public class Dialog extends DialogFragment {

    int layoutId;
    DialogViewHandler handler;
    int widthDp;
    int heightDp;
    float dimAmount = -1f;
    Boolean canceledOnTouchOutside;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (handler == null) {
            // Re-created by the system without its builder: there is nothing to show.
            dismissAllowingStateLoss();
            return null;
        }
        View root = inflater.inflate(layoutId, container, false);
        handler.bind(new ViewFinder(root), this);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        android.app.Dialog dialog = getDialog();
        if (canceledOnTouchOutside != null) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
        Window window = dialog.getWindow();
        // A size left at 0 wraps the content.
        float density = getResources().getDisplayMetrics().density;
        window.setLayout(widthDp > 0 ? Math.round(widthDp * density) : ViewGroup.LayoutParams.WRAP_CONTENT,
                heightDp > 0 ? Math.round(heightDp * density) : ViewGroup.LayoutParams.WRAP_CONTENT);
        if (dimAmount >= 0) {
            window.setDimAmount(dimAmount);
        }
    }

    public void show(FragmentManager manager) {
        show(manager, "Dialog");
    }

    /**
     * Allows state loss: dismissals come from timers and callbacks that may run after the page
     * saved its state.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
