/*
 * A single callback that takes no arguments and returns nothing.
 */
package app.review;

public interface ReviewCallback {
    void onComplete();
}
