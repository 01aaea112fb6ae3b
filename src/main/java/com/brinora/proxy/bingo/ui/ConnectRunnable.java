/*
 * Wraps a BingoHomeActivity so running it calls trigger on that activity.
 */
package com.brinora.proxy.bingo.ui;

public class ConnectRunnable implements Runnable {

    public final BingoHomeActivity activity;
    public ConnectRunnable(BingoHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.trigger();
    }

}
