/** Stand-in for the Naver Cafe SDK's Runnable for the Accuracy sort choice of the search sort menu. */
package com.naver.plug.ui.search.a;

import android.widget.TextView;

final class k implements Runnable {
    private final a_2$6 listener;
    private final TextView view;

    private k(a_2$6 listener, TextView view) {
        this.listener = listener;
        this.view = view;
    }

    static Runnable a(a_2$6 listener, TextView view) {
        return new k(listener, view);
    }

    @Override
    public void run() {
        a_2$6.access$3200(listener, view);
    }
}
