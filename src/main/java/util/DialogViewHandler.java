package util;

/**
 * Wires a dialog's views each time its content is created.
 */
public interface DialogViewHandler {

    void bind(ViewFinder finder, Dialog dialog);
}
