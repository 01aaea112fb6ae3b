/*
 * Calls super.onCreate, then inflates the activity_agkfun1_3 layout as its content; it keeps no
 * state of its own.
 */
package com.brinora.proxy.bingo.nfhrsxb49;

import android.app.Activity;
import android.os.Bundle;

import com.brinora.proxy.bingo.R;

public class Agkfun13Activity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agkfun1_3);
    }
}
