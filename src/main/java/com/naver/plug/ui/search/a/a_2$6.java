/*
 * Click listener that opens a "Sort" menu with two entries, recent first and accuracy second.
 * Choosing one puts that entry's label on the bound TextView, stores the matching SORT_BY value in
 * the outer a_2's h_3, and calls access$3300 with c_3 and that order.
 */
package com.naver.plug.ui.search.a;

import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.ui.articles.ArticlesAdapter;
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
        // List order sets menu order; each Runnable comes from j.a or k.a, bound to this listener
        // and the TextView.
        List<Pair<String, Runnable>> menuList = new ArrayList<>();

        menuList.add(new Pair<>(this$0.a.c(R.string.search_recent),
                j.a(this, val$a)));
        menuList.add(new Pair<>(this$0.a.c(R.string.search_correct),
                k.a(this, val$a)));

        this$0.a.a("Sort", menuList);
    }

    // Sorts by newest and runs the search again.
    static void access$3100(a_2$6 listener, TextView view) {
        view.setText(listener.this$0.a.c(R.string.search_recent));
        // h_3 must be written before the call below, which reads it back from the outer object.
        listener.this$0.h_3 = ArticlesAdapter.SORT_BY.NEWEST;
        a_2 outer = listener.this$0;
        a_2.access$3300(outer, outer.c_3, outer.h_3);
    }

    // Sorts by accuracy and runs the search again.
    static void access$3200(a_2$6 listener, TextView view) {
        view.setText(listener.this$0.a.c(R.string.search_correct));
        listener.this$0.h_3 = ArticlesAdapter.SORT_BY.ACC;
        a_2 outer = listener.this$0;
        a_2.access$3300(outer, outer.c_3, outer.h_3);
    }
}
