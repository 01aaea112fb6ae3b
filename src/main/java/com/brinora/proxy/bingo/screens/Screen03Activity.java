/*
 * Activity with no logic of its own: onCreate only inflates layout screen_03 as its entire content
 * view.
 */
package com.brinora.proxy.bingo.screens;

import android.app.Activity;
import android.os.Bundle;

import com.brinora.proxy.bingo.R;

public class Screen03Activity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_03);
    }
}
