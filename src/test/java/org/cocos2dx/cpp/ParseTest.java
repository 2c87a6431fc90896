/*
 * Checks the app's Parse requests against the server: Facebook login and logout, saving and
 * loading a player's data, and friends' statuses. It also covers monthly stamps, messages and
 * gifts between players, and arena progress. Tests that need a player sign in with signIn, then
 * send the request and read the reply with await. Where a request saves rows without replying,
 * rows() checks them on the server.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ParseTest extends GameTest {
    @Test
    public void loginTakesTheFacebookProfileOrFailsOnCancel() throws Exception {
        send("loginFacebook", "{}");
        // The login screen is the one opened with ParseFacebookUtils.LOGIN_ACTION, and it is
        // answered below with a profile.
        assertEquals(ParseFacebookUtils.LOGIN_ACTION, shadowOf(game.activity).peekNextStartedActivityForResult().intent.getAction());
        game.answer(true, extras("{id: '" + RUN + "alice', name: 'Alice', access_token: 'token'}"));
        JSONObject reply = await("loginFacebookProcessed");
        assertTrue(reply.getBoolean("success"));
        assertEquals(RUN + "alice", reply.getString("fbId"));
        assertEquals("Alice", reply.getString("fbName"));
        // The name is also stored on the signed-in ParseUser, not only in the reply.
        assertEquals("Alice", ParseUser.getCurrentUser().getString("fbName"));

        send("loginFacebook", "{}");
        game.answer(false, null);
        // Cancelling the login screen still sends a reply, with success false.
        assertFalse(await("loginFacebookProcessed").getBoolean("success"));
    }

    @Test
    public void logoutEndsTheConnection() throws Exception {
        signIn("leaver");
        send("isFacebookConnected", "{}");
        assertTrue(await("isFacebookConnectedProcessed").getBoolean("connected"));
        send("logoutFacebook", "{}");
        assertTrue(await("logoutFacebookProcessed").getBoolean("success"));
        send("isFacebookConnected", "{}");
        assertFalse(await("isFacebookConnectedProcessed").getBoolean("connected"));
    }

    @Test
    public void withoutAPlayerNothingIsQueried() throws Exception {
        ParseUser.logOut();
        send("fetchLatestArenaLevel", "{}");
        // Without a player this request still replies, with success false.
        assertFalse(await("fetchLatestArenaLevelProcessed").getBoolean("success"));
        send("getGlobalPlayerArenaWithSeason", "{callerName: 'global'}");
        game.awaitReplies();
        // The global board, by contrast, sends no reply at all. awaitReplies runs first so that a
        // late reply would have shown up.
        assertFalse(sent("getGlobalPlayerArenaWithSeasonProcessed"));
    }

    @Test
    public void playerDataIsSavedIntoOneRowAndLoaded() throws Exception {
        String me = signIn("saver");
        send("savePlayerData", "{Pets: [1, 2], GameStateFile: ['state']}");
        assertTrue(await("savePlayerDataProcessed").getBoolean("success"));
        // A second save with only Coins keeps the Pets from the first, so both saves land on the
        // same row.
        send("savePlayerData", "{Coins: [250]}");
        assertTrue(await("savePlayerDataProcessed").getBoolean("success"));
        send("loadPlayerData", "{}");
        JSONObject status = await("loadPlayerDataProcessed").getJSONObject("PlayerStatus");
        assertEquals(me, status.getString("UserID"));
        assertEquals("[1,2]", status.getJSONArray("Pets").toString());
        assertEquals("[250]", status.getJSONArray("Coins").toString());
        // GameStateFile was saved but is not part of the loaded status.
        assertFalse(status.has("GameStateFile"));
    }

    @Test
    public void friendsStatusesComeFromTheirRows() throws Exception {
        String first = signIn("petFirst");
        send("savePlayerData", "{Pets: [1]}");
        await("savePlayerDataProcessed");
        // Signs in as a second player; the first player's row stays on the server.
        String second = signIn("petSecond");
        send("savePlayerData", "{Pets: [2]}");
        await("savePlayerDataProcessed");
        send("getAppFriendsPlayerStatusForFriendPetLeader", "{FriendIds: ['" + first + "', '" + second + "', '" + RUN + "nobody']}");
        // Two of the three ids have a row. RUN plus "nobody" has none and gets no entry.
        assertEquals(2, await("getAppFriendsPlayerStatusForFriendPetLeaderProcessed").getJSONArray("PlayerStatusList").length());
    }

    @Test
    public void monthlyStampsAreThoseOfTheGivenMonth() throws Exception {
        seed("MonthlyStampEntry", "{Year: " + SEASON + ", Month: 5, Stamps: [1, 0, 1]}");
        seed("MonthlyStampEntry", "{Year: " + SEASON + ", Month: 6, Stamps: [0]}");
        send("getMonthlyStampEntryParseInYearMonth", "{year: " + SEASON + ", month: 5}");
        JSONObject reply = await("getMonthlyStampEntryParseInYearMonthProcessed");
        assertTrue(reply.getBoolean("success"));
        assertEquals("[1,0,1]", reply.getJSONArray("Stamps").toString());
        assertEquals(5, reply.getInt("month"));
        send("getMonthlyStampEntryParseInYearMonth", "{year: " + SEASON + ", month: 7}");
        // Month 7 has no row, and the reply says so with success false.
        assertFalse(await("getMonthlyStampEntryParseInYearMonthProcessed").getBoolean("success"));
    }

    @Test
    public void messagesAreFetchedNewestFirstAndDeleted() throws Exception {
        String me = signIn("reader");
        for (String type : new String[] {"life", "key"}) {
            send("sendMessages", "{Messages: [{messageType: 'gift', messageTypeFull: 'gift_" + type + "', messageObject: {type: '" + type
                + "'}, fromUsername: 'Bob', fromUserID: 'bob', toUserID: '" + me + "'}]}");
            assertTrue(await("sendMessagesProcessed").getBoolean("success"));
        }
        send("fetchMessageEntryParse", "{}");
        JSONArray messages = await("fetchMessageEntryParseProcessed").getJSONArray("MessageList");
        assertEquals(2, messages.length());
        // The key message was sent after the life one, and newest first puts it at index 0. Its
        // messageObject keeps its nested fields.
        assertEquals("gift_key", messages.getJSONObject(0).getString("messageTypeFull"));
        assertEquals("key", messages.getJSONObject(0).getJSONObject("messageObject").getString("type"));

        String objectId = messages.getJSONObject(0).getString("objectId");
        send("messageTrashDeleteMsg", "{objectId: '" + objectId + "'}");
        // The reply echoes the deleted objectId, and the next fetch finds only the life message.
        assertEquals(objectId, await("messageTrashDeleteMsgProcessed").getString("objectId"));
        send("fetchMessageEntryParse", "{}");
        assertEquals(1, await("fetchMessageEntryParseProcessed").getJSONArray("MessageList").length());
    }

    @Test
    public void giftsLeaveThePlayerOutAndReachTheFriend() throws Exception {
        String me = signIn("giver");
        String friend = RUN + "giftFriend";
        // The player's own id is among FriendIds, yet only the friend gets a gift.
        send("sendFriendGift", "{FriendIds: ['" + me + "', '" + friend + "'], type: 'key'}");
        JSONArray gifts = await("sendFriendGiftProcessed").getJSONArray("RequestList");
        assertEquals(1, gifts.length());
        assertEquals("gift_key", gifts.getJSONObject(0).getString("messageTypeFull"));
        assertEquals(friend, gifts.getJSONObject(0).getString("toUserID"));
        send("sendFacebookConnectGift", "{FriendIds: ['" + friend + "']}");
        JSONObject gift = await("sendFacebookConnectGiftProcessed").getJSONArray("RequestList").getJSONObject(0);
        assertEquals("gift_facebook_connect", gift.getString("messageTypeFull"));
        assertEquals("life", gift.getJSONObject("messageObject").getString("type"));
        // Two rows reach the friend: the key gift and the Facebook connect gift.
        assertEquals(2, rows(ParseQuery.getQuery("PlayerMessage").whereEqualTo("toUserID", friend), 2).size());

        send("sendFriendGift", "{FriendIds: ['" + friend + "']}");
        // Without a type the gift request fails.
        assertFalse(await("sendFriendGiftProcessed").getBoolean("success"));
    }

    @Test
    public void arenaProgressIsSavedPerSeasonAndTheLatestSeasonFetched() throws Exception {
        String me = signIn("climber");
        for (String progress : new String[] {"{Season: 3, Floor: 2, Score: 10}", "{Season: 4, Floor: 1}", "{Season: 3, Floor: 5}"}) {
            send("saveArenaProgress", progress);
            assertTrue(await("saveArenaProgressProcessed").getBoolean("success"));
        }
        send("fetchLatestArenaLevel", "{}");
        JSONObject latest = await("fetchLatestArenaLevelProcessed");
        // Season 4 is the latest although Season 3 was saved last, so the latest is chosen by
        // season number, not by save order.
        assertEquals(4, latest.getInt("Season"));
        assertEquals(1, latest.getInt("Floor"));
        List<ParseObject> season3 = rows(ParseQuery.getQuery("PlayerArena").whereEqualTo("FBIdFromParse", me).whereEqualTo("Season", 3), 1);
        assertEquals(1, season3.size());
        // Both Season 3 saves share one row, and the later Floor 5 replaced Floor 2. FBName comes
        // from the sign-in name.
        assertEquals(5, season3.get(0).getInt("Floor"));
        assertEquals("climber", season3.get(0).getString("FBName"));
    }
}
