/*
 * Checks the arena replies: the friend and global leaderboards of a season, a season's stats, and
 * the player's best earlier season. Each test seeds rows on the Parse server with seedArena or
 * seed, sends the named request, then takes the reply with await and checks its order or contents.
 * Each test uses its own season offset from SEASON, so rows seeded by the other tests here stay
 * out of its query.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ArenaTest extends GameTest {
    /** Rows of a season of the test's own, saved one after another: b, then a, then c with a's Floor and Score, then one without a player. */
    private void seedArena(String className, int season) throws Exception {
        seed(className, "{Season: " + season + ", FBIdFromParse: '" + RUN + "b', FBName: 'b', Floor: 3, Score: 10, Rank: 1}");
        seed(className, "{Season: " + season + ", FBIdFromParse: '" + RUN + "a', FBName: 'a', Floor: 2, Score: 50, Rank: 2}");
        seed(className, "{Season: " + season + ", FBIdFromParse: '" + RUN + "c', FBName: 'c', Floor: 2, Score: 50, Rank: 3}");
        seed(className, "{Season: " + season + ", FBName: 'nobody', Floor: 9, Score: 99}");
    }

    /**
     * Joins the FBName of every row in order, so a single string such as "bca" checks both which
     * rows came back and in what order.
     */
    private static String names(JSONArray rows) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            names.append(rows.getJSONObject(i).getString("FBName"));
        }
        return names.toString();
    }

    @Test
    public void friendBoardIsOrderedByFloorThenScoreThenNewest() throws Exception {
        seedArena("PlayerArena", SEASON);
        send("getPlayerArenaFriendOnlyWithSeason", "{season: " + SEASON + ", callerName: 'friends', FriendAndSelfIdList: ['"
            + RUN + "a', '" + RUN + "b', '" + RUN + "c']}");
        JSONObject reply = await("getPlayerArenaFriendOnlyWithSeasonProcessed");
        assertTrue(reply.getBoolean("success"));
        assertEquals("friends", reply.getString("callerName"));
        // Traced from seedArena: b has the top Floor 3. a and c tie on Floor 2 and Score 50, and c
        // was saved later, so it comes before a, giving "bca". This also shows that Rank plays no
        // part. The row without a player is out because its id is not in the list.
        assertEquals("bca", names(reply.getJSONArray("PlayerArenaList")));
    }

    @Test
    public void globalBoardCarriesTheStatusesOfItsPlayers() throws Exception {
        seedArena("PlayerArena", SEASON + 1);
        seed("PlayerStatus", "{UserID: '" + RUN + "a', Pets: [7]}");
        send("getGlobalPlayerArenaWithSeason", "{season: " + (SEASON + 1) + ", callerName: 'global'}");
        JSONObject reply = await("getGlobalPlayerArenaWithSeasonProcessed");
        assertEquals("global", reply.getString("callerName"));
        // The row without FBIdFromParse has Floor 9 yet is left out, so the global board also
        // takes only rows that have a player.
        assertEquals("bca", names(reply.getJSONArray("PlayerArenaList")));
        // Only a has a PlayerStatus row of this run, so the first status must be a's.
        assertEquals("[7]", reply.getJSONArray("PlayerStatusList").getJSONObject(0).getJSONArray("Pets").toString());
    }

    @Test
    public void arenaStatsOfTheSeasonAreSent() throws Exception {
        seedArena("ArenaStats", SEASON + 2);
        send("getArenaStatsWithSeason", "{season: " + (SEASON + 2) + "}");
        JSONObject reply = await("getArenaStatsWithSeasonProcessed");
        assertTrue(reply.getBoolean("success"));
        assertEquals(SEASON + 2, reply.getInt("season"));
        // All four seeded rows come back, the one without a player included.
        assertEquals(4, reply.getJSONArray("ArenaStatsList").length());
    }

    @Test
    public void previousBestIsTheLowestRankThenTheEarliestSeason() throws Exception {
        String me = signIn("ranked");
        seed("ArenaStats", "{FBIdFromParse: '" + me + "', Rank: 3, Season: 5}");
        seed("ArenaStats", "{FBIdFromParse: '" + me + "', Rank: 3, Season: 2}");
        seed("ArenaStats", "{FBIdFromParse: '" + me + "', Rank: 7, Season: 1}");
        send("getPreviousBestSeasonRank", "{}");
        JSONObject best = await("getPreviousBestSeasonRankProcessed").getJSONObject("BestSeason");
        // Seasons 5 and 2 tie on the lowest Rank, 3, and the earlier Season 2 wins. Season 1 is
        // the earliest but loses on its Rank 7.
        assertEquals(2, best.getInt("Season"));
        assertEquals(3, best.getInt("Rank"));
    }
}
