/*
 * Covers the Facebook requests sent from the game: inviting friends, asking friends for a key or a
 * life, and sharing a link. Each test sends the request and checks the screen the activity started
 * for a result. It then answers that screen with game.answer, either true with result extras or
 * false for a cancel. Last, it takes the reply named after the request or its callback, with
 * DidComplete, DidCancel or DidFail added. Saved requests are also checked as rows on the Parse
 * server, read with rows() because saving them sends no reply.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;

public class FacebookTest extends GameTest {
    /**
     * Peeks without removing, so calling it twice reads the same started screen.
     */
    private Intent screen() {
        return shadowOf(game.activity).peekNextStartedActivityForResult().intent;
    }

    @Test
    public void inviteNeedsAPlayerLinkedToFacebook() throws Exception {
        // This player is signed up with a username and has no Facebook link, so the invite must
        // fail before any screen opens.
        ParseUser plain = new ParseUser();
        plain.setUsername(RUN + "plain");
        plain.setPassword("password");
        done(plain.signUpInBackground());
        send("inviteFriend", "{Callback: 'onInvite'}");
        assertNull(await("onInviteDidFail"));
        assertNull(shadowOf(game.activity).peekNextStartedActivityForResult());
    }

    @Test
    public void inviteSavesARowPerRecipientAndReportsThem() throws Exception {
        signIn("inviter");
        send("inviteFriend", "{Callback: 'onInvite'}");
        assertEquals(GameRequestDialog.ACTION, screen().getAction());
        game.answer(true, extras("{request: '" + RUN + "invite', to: ['f1', 'f2']}"));
        assertEquals("[\"f1\",\"f2\"]", await("onInviteDidComplete").getJSONArray("RequestList").toString());
        // There is one InviteFriend row per recipient, so two rows for f1 and f2.
        assertEquals(2, rows(ParseQuery.getQuery("InviteFriend").whereEqualTo("requestID", RUN + "invite"), 2).size());

        send("inviteFriend", "{Callback: 'onInvite'}");
        game.answer(false, null);
        assertNull(await("onInviteDidCancel"));
    }

    @Test
    public void askForKeyLeavesThePlayerOutAndSavesTheRequests() throws Exception {
        String me = signIn("keyAsker");
        send("askFriendForKey", "{FriendIds: ['" + me + "', '" + RUN + "keyFriend'], Area: 'forest'}");
        // The player's own id is dropped from the recipients, leaving only keyFriend.
        assertEquals(Arrays.asList(RUN + "keyFriend"), screen().getStringArrayListExtra("to"));
        game.answer(true, extras("{request: 'r1'}"));
        JSONArray requests = await("askFriendForKeyDidComplete").getJSONArray("RequestList");
        assertEquals(1, requests.length());
        assertEquals("forest", requests.getJSONObject(0).getJSONObject("messageObject").getString("area"));
        assertEquals(1, rows(ParseQuery.getQuery("PlayerMessage").whereEqualTo("toUserID", RUN + "keyFriend"), 1).size());

        send("askFriendForKey", "{FriendIds: ['x'], Area: 'forest'}");
        game.answer(false, null);
        assertNull(await("askFriendForKeyDidCancel"));
        // Without FriendIds the request fails at once, with no screen to answer.
        send("askFriendForKey", "{Area: 'forest'}");
        assertNull(await("askFriendForKeyDidFail"));
    }

    @Test
    public void askForLifeReportsCompletionOrError() throws Exception {
        signIn("lifeAsker");
        send("askFriendForLife", "{FriendIds: ['" + RUN + "lifeFriend']}");
        game.answer(true, extras("{request: 'r2'}"));
        assertEquals("request_life", await("askFriendForLifeDidComplete").getJSONArray("RequestList").getJSONObject(0).getString("messageTypeFull"));

        send("askFriendForLife", "{FriendIds: ['x']}");
        // A result that carries an error counts as a failure, even though the screen answered
        // true.
        game.answer(true, extras("{error: 'request failed'}"));
        assertNull(await("askFriendForLifeDidFail"));
    }

    @Test
    public void shareShowsTheLinkAndReportsTheOutcome() throws Exception {
        send("fbShareNewPet", "{URL: 'https://example.com/pet/1', CallbackName: 'onShare'}");
        assertEquals(ShareDialog.ACTION, screen().getAction());
        assertEquals("https://example.com/pet/1", screen().getStringExtra("link"));
        // A post_id in the result counts as completion, and the reply has no params.
        game.answer(true, extras("{post_id: 'p1'}"));
        assertNull(await("onShareDidComplete"));

        send("fbShareNewPet", "{URL: 'https://example.com/pet/1', CallbackName: 'onShare'}");
        game.answer(false, null);
        assertNull(await("onShareDidCancel"));
    }
}
