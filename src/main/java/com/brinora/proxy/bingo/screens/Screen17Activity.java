package com.brinora.proxy.bingo.screens;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows one fixed layout; savedInstanceState is only passed to super.
 */
public class Screen17Activity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492932);
    }
}
