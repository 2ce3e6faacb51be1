/**
 * Stand-in for the Naver Cafe SDK's article search screen: a sort label whose click listener
 * (a_2$6) shows the sort menu, and a search that records the query it ran with the sort mode.
 */
package com.naver.plug.ui.search.a;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.ui.articles.ArticlesAdapter;
import com.naver.plug.cafe.util.ScreenContext;

public class a_2 {
    private static final String TAG = "CafeArticleSearch";

    final ScreenContext a;
    String c_3;
    ArticlesAdapter.SORT_BY h_3 = ArticlesAdapter.SORT_BY.NEWEST;

    private final TextView sortLabel;
    private String searchedQuery;
    private ArticlesAdapter.SORT_BY searchedSort;
    private int searchCount;

    public a_2(Context context) {
        a = new ScreenContext(context);
        sortLabel = new TextView(context);
        sortLabel.setText(a.c(R.string.search_recent));
        sortLabel.setOnClickListener(new a_2$6(this, sortLabel));
    }

    public TextView getSortLabel() {
        return sortLabel;
    }

    public void search(String query) {
        c_3 = query;
        run(query, h_3);
    }

    static void access$3300(a_2 outer, String query, ArticlesAdapter.SORT_BY sortBy) {
        outer.run(query, sortBy);
    }

    private void run(String query, ArticlesAdapter.SORT_BY sortBy) {
        searchedQuery = query;
        searchedSort = sortBy;
        searchCount++;
        Log.i(TAG, "search: " + query + " sort=" + sortBy);
    }

    public ArticlesAdapter.SORT_BY getSortMode() {
        return h_3;
    }

    public String getSearchedQuery() {
        return searchedQuery;
    }

    public ArticlesAdapter.SORT_BY getSearchedSort() {
        return searchedSort;
    }

    public int getSearchCount() {
        return searchCount;
    }
}
