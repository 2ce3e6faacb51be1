/*
 * Checks when PangSdk passes the game's Naver auth to Glink and opens the cafe, and how the sort
 * menus of two search views relabel and run the search again. showNaverCafe is tried before any
 * init, then with service id 0, then with a real id. The game is restarted after gameFinish
 * between cases, so init reads the changed game info. The sort helper taps a label, checks the
 * menu and picks a choice, then returns the label text for the test to compare.
 */
package com.obsalio.w6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.dranoto.sdk.PangSdk;
import com.naver.glink.android.sdk.Glink;
import com.naver.plug.cafe.ui.articles.ArticlesAdapter.SORT_BY;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** PangSdk.showNaverCafe / hideNaverCafe over the Glink stand-in, and the cafe search sort menus. */
public class NaverCafeTest extends Host {
    @Test
    public void cafeStartsWithTheGamesNaverAuthAfterInit() throws Exception {
        Activity early = Robolectric.buildActivity(Activity.class).setup().get();
        PangSdk.getInstance().showNaverCafe(early);
        // This activity never went through startGame, so nothing reaches Glink.
        assertNull("not before init", Glink.getClientId());

        JSONObject auth = new JSONObject().put("service_id", 0).put("client_id", "w6-cafe").put("client_secret", "s");
        server.setGameInfoField("naver_auth", auth);
        startGame(false);
        PangSdk.getInstance().showNaverCafe(main);
        // A service_id of 0 leaves the client id unset: no cafe starts.
        assertNull("not with service id 0", Glink.getClientId());
        PangSdk.getInstance().gameFinish(main);

        // put changes the same JSONObject and returns it, so only service_id differs from the
        // first setting.
        server.setGameInfoField("naver_auth", auth.put("service_id", 31));
        startGame(false);
        PangSdk.getInstance().showNaverCafe(main);
        assertEquals("w6-cafe s 31", Glink.getClientId() + " " + Glink.getClientSecret() + " " + Glink.getServiceId());
        assertTrue(Glink.isHomeShown());
        Glink.stop(main);
        // Glink.stop leaves the widget; hideNaverCafe below then removes both the home and the
        // widget.
        assertTrue("the cafe closed by its user leaves the widget", Glink.isWidgetShown());
        PangSdk.getInstance().showNaverCafe(main);
        PangSdk.getInstance().hideNaverCafe(main);
        assertFalse(Glink.isHomeShown() || Glink.isWidgetShown());
    }

    /** Taps the sort label and picks a choice of the menu; returns the label then shown. */
    private static String sort(TextView label, int choice) {
        label.performClick();
        // Takes the latest dialog, which is the one the click just opened.
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Sort", menu.getTitle());
        assertArrayEquals(new CharSequence[] {"Recent", "Accuracy"}, menu.getItems());
        // choice indexes the items checked above: 0 picks Recent and 1 picks Accuracy.
        menu.clickOnItem(choice);
        return label.getText().toString();
    }

    @Test
    public void searchSortMenusSetTheLabelAndSearchAgain() {
        Activity cafe = Robolectric.buildActivity(Activity.class).setup().get();
        com.naver.plug.ui.search.a.a_2 articles = new com.naver.plug.ui.search.a.a_2(cafe);
        articles.search("boss");
        assertEquals("Accuracy", sort(articles.getSortLabel(), 1));
        assertEquals(SORT_BY.ACC, articles.getSortMode());
        // A count of 2 is the first search plus the repeat that picking Accuracy ran, using the
        // kept query.
        assertEquals("boss ACC 2", articles.getSearchedQuery() + " " + articles.getSearchedSort() + " " + articles.getSearchCount());
        assertEquals("Recent", sort(articles.getSortLabel(), 0));
        assertEquals(SORT_BY.NEWEST, articles.getSortMode());
        assertEquals(SORT_BY.NEWEST, articles.getSearchedSort());

        com.naver.plug.ui.search.b.a_2 search = new com.naver.plug.ui.search.b.a_2(cafe);
        search.search("guild");
        assertEquals("Accuracy", sort(search.getSortLabel(), 1));
        assertEquals("guild 2", search.getSearchedQuery() + " " + search.getSearchCount());
        assertEquals("Recent", sort(search.getSortLabel(), 0));
        // Every pick searches again, even the switch back to Recent: 1 for the search, then 2,
        // then 3.
        assertEquals(3, search.getSearchCount());
    }
}
