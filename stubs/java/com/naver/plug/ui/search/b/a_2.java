/**
 * Stand-in for the Naver Cafe SDK's second search screen: a sort label whose click listener
 * (a_2$6) shows the sort menu, and a search that records the query it ran. This screen keeps
 * no sort mode; only the label changes.
 */
package com.naver.plug.ui.search.b;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.util.ScreenContext;

public class a_2 {
    private static final String TAG = "CafeSearch";

    final ScreenContext h_3;
    String i_2;

    private final TextView sortLabel;
    private String searchedQuery;
    private int searchCount;

    public a_2(Context context) {
        h_3 = new ScreenContext(context);
        sortLabel = new TextView(context);
        sortLabel.setText(h_3.c(R.string.search_recent));
        sortLabel.setOnClickListener(new a_2$6(this, sortLabel));
    }

    public TextView getSortLabel() {
        return sortLabel;
    }

    public void search(String query) {
        i_2 = query;
        run(query);
    }

    static void access$3500(a_2 outer, String query) {
        outer.run(query);
    }

    private void run(String query) {
        searchedQuery = query;
        searchCount++;
        Log.i(TAG, "search: " + query);
    }

    public String getSearchedQuery() {
        return searchedQuery;
    }

    public int getSearchCount() {
        return searchCount;
    }
}
