/** Stand-in for the Naver Cafe SDK's click listener base: a click goes to a(View). */
package com.naver.plug.cafe.util;

import android.view.View;

public abstract class ab implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        a(v);
    }

    public abstract void a(View v);
}
