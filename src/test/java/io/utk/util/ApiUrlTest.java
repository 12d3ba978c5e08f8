/*
 * Checks API.getUrl's handling of the nocache/ segment and of lowercasing on formatted API URLs,
 * taking the two flags as eliminate and then add, as the test names do.
 */
package io.utk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The nocache/ rules that every content request's URL goes through. */
public class ApiUrlTest {

    @Test
    public void eliminateRemovesNocacheAndWinsOverAdd() {
        String url = String.format(API.URL_SKIN_GET, 7);
        // With both flags true the result carries no nocache segment.
        assertEquals("http://api.contenthub.example/skins/7", API.getUrl(url, true, true));
    }

    @Test
    public void addInsertsNocacheOnlyOnTheContentHost() {
        String list = String.format(API.URL_TEXTUREPACKS_GET_TOP, 1);
        assertEquals("http://api.contenthub.example/nocache/texturepacks/top/all/1", API.getUrl(list, false, true));
        String avatar = String.format(API.URL_USER_AVATAR, 3);
        // The avatar URL is on another host, so add leaves it unchanged.
        assertEquals(avatar, API.getUrl(avatar, false, true));
    }

    @Test
    public void neitherFlagOnlyLowercases() {
        String search = String.format(API.URL_USER_SEARCH, "Steve");
        // Only the case changes: "Steve" becomes "steve".
        assertEquals("http://s.blockcdn.example/user/search/steve", API.getUrl(search, false));
    }
}
