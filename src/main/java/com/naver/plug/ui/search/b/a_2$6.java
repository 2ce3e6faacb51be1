/*
 * Click listener that opens a "Sort" menu with a recent entry and an accuracy entry. Both entries
 * only change the bound TextView's label and then call access$3500 with the outer a_2's i_2, so
 * they pass identical arguments and store no sort order.
 */
package com.naver.plug.ui.search.b;

import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.util.ab;

import java.util.ArrayList;
import java.util.List;

class a_2$6 extends ab {
    final a_2 this$0;

    final TextView val$a;

    a_2$6(a_2 outer, TextView textView) {
        this.this$0 = outer;
        this.val$a = textView;
    }

    @Override
    public void a(View v) {
        // Labels come from h_3.c, and the Runnables from i.a and j.a, each bound to this listener
        // and the TextView.
        List<Pair<String, Runnable>> menuList = new ArrayList<>();

        menuList.add(new Pair<>(this$0.h_3.c(R.string.search_recent),
                i.a(this, val$a)));
        menuList.add(new Pair<>(this$0.h_3.c(R.string.search_correct),
                j.a(this, val$a)));

        this$0.h_3.a("Sort", menuList);
    }

    // Shows the selected label and runs the search again.
    static void access$3100(a_2$6 listener, TextView view) {
        view.setText(listener.this$0.h_3.c(R.string.search_recent));
        a_2 outer = listener.this$0;
        a_2.access$3500(outer, outer.i_2);
    }

    // Shows the selected label and runs the search again.
    static void access$3200(a_2$6 listener, TextView view) {
        view.setText(listener.this$0.h_3.c(R.string.search_correct));
        a_2 outer = listener.this$0;
        a_2.access$3500(outer, outer.i_2);
    }
}
