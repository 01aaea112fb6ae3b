package util;

import android.view.View;

/**
 * Looks up views inside one dialog's content.
 */
public class ViewFinder {

    private final View root;

    public ViewFinder(View root) {
        this.root = root;
    }

    public View findView(int id) {
        return root.findViewById(id);
    }
}
