/*
 * Collects dialog settings in a mutable Builder and copies them into a new util.Dialog on each
 * create call, where onCreateView and onStart read the copied fields. Setters return the builder
 * so calls chain, and the builder can be reused after create. A view handler should be set before
 * showing, because a Dialog without one dismisses itself in onCreateView instead of inflating its
 * layout.
 */
package util;

import androidx.fragment.app.DialogFragment;

/**
 * Builds util.Dialog instances: newBuilder().setLayout(..)...create(..).
 */
public class DialogFactory {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int layoutId;
        private DialogViewHandler handler;
        private int widthDp;
        private int heightDp;
        /**
         * Starts true; create passes it unchanged to DialogFragment.setCancelable, so back press
         * and outside taps close the dialog unless the caller turns this off.
         */
        private boolean cancelable = true;
        private int styleRes;
        /**
         * A value of -1 means unset: Dialog.onStart only calls setDimAmount when the value is 0 or
         * more, so the theme's dim stays otherwise.
         */
        private float dimAmount = -1f;
        /**
         * Boxed so that null means unset: Dialog.onStart only touches the touch-outside setting
         * when this holds a value.
         */
        private Boolean canceledOnTouchOutside;

        public Builder setLayout(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setViewHandler(DialogViewHandler handler) {
            this.handler = handler;
            return this;
        }

        /**
         * Width in dp; unset wraps the content.
         */
        public Builder setWidth(int widthDp) {
            this.widthDp = widthDp;
            return this;
        }

        /**
         * Height in dp; unset wraps the content.
         */
        public Builder setHeight(int heightDp) {
            this.heightDp = heightDp;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Theme of the dialog window, a style resource.
         */
        public Builder setStyle(int styleRes) {
            this.styleRes = styleRes;
            return this;
        }

        public Builder setDimAmount(float dimAmount) {
            this.dimAmount = dimAmount;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * The flag is taken as the callers pass it; nothing in the dialog depends on it.
         */
        public Dialog create(boolean flag) {
            // Each call builds a separate dialog; setter calls made afterwards don't change it,
            // though the handler object is shared by every dialog built from this builder.
            Dialog dialog = new Dialog();
            dialog.layoutId = layoutId;
            dialog.handler = handler;
            dialog.widthDp = widthDp;
            dialog.heightDp = heightDp;
            dialog.dimAmount = dimAmount;
            dialog.canceledOnTouchOutside = canceledOnTouchOutside;
            dialog.setCancelable(cancelable);
            // A style of 0 means unset. setStyle is applied here, on a fragment not yet shown,
            // because the style is only read when the dialog is created.
            if (styleRes != 0) {
                dialog.setStyle(DialogFragment.STYLE_NORMAL, styleRes);
            }
            return dialog;
        }
    }
}
