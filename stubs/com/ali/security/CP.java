// Stand-in for the com.ali.security protection library (not served by any registry): its hooks
// do nothing here.
package com.ali.security;

import android.content.Context;

public class CP {

    public static void a() {
    }

    public static void b() {
    }

    public static void g() {
    }

    public static void h(Context base) {
    }
}
