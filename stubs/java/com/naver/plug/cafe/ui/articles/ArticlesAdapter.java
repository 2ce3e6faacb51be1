/** Stand-in for the Naver Cafe SDK's article list adapter: only its sort modes. */
package com.naver.plug.cafe.ui.articles;

public class ArticlesAdapter {

    public enum SORT_BY {
        NEWEST,
        ACC
    }
}
