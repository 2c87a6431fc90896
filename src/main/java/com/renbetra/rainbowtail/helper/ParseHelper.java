/*
 * Carries the native game's requests to Parse and sends the answers back. Each public method reads
 * its JSON input, builds a query or rows, and runs them in the background. It then answers from
 * the Parse callback through sendProcessed. init must run before getInstance; it builds the one
 * instance, which sets up Parse and its Facebook link. Calls tied to a player get the signed-in
 * user from currentPlayer and key rows by that user's fbId, which loginFacebook writes. Found
 * lists are turned into replies by QueryReply subclasses; single-row upserts go through saveRow
 * and batches through saveRows.
 */
package com.renbetra.rainbowtail.helper;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.Profile;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between the Cocos2d-x native side and the player's data on Parse. Every reply goes back
 * through AndroidNDKHelper as "<method>Processed" and carries "success". Methods that need the
 * player reply success false, without a query, when no user is signed in with Facebook.
 */
public class ParseHelper {

  /**
   * Set by the first init and never cleared, so every later call shares that instance.
   */
  private static ParseHelper _inst = null;
  /**
   * Activity used to set up Parse and Facebook and to host the Facebook login screen.
   */
  private Cocos2dxActivity _AppActivity;

  /**
   * Initialises Parse with the application id and client key of the app's meta-data and the
   * server address of its "com.parse.SERVER_URL" meta-data.
   */
  private ParseHelper(Cocos2dxActivity _AppActivity){
    this._AppActivity = _AppActivity;
    try {
      Bundle settings = _AppActivity.getPackageManager().getApplicationInfo(_AppActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
      Parse.initialize(new Parse.Configuration.Builder(_AppActivity).server(settings.getString("com.parse.SERVER_URL")).build());
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("Rainbowtail", "", e);
    }
    // Runs whether or not the Parse setup above succeeded.
    ParseFacebookUtils.initialize(_AppActivity);
  }

  public static void init(Cocos2dxActivity _AppActivity){
    // Only the first call builds the helper; any later call, even with another activity, is
    // ignored.
    if(_inst == null){
      _inst = new ParseHelper(_AppActivity);
    }
  }

  public static ParseHelper getInstance(){
    if(_inst == null){
      // Calling this before init fails at once instead of handing back null.
      throw new NullPointerException("The ParseHelper haven't been initialize yet. Call ParseHelper.init() in Activity.onCreate().");
    }else{
      return _inst;
    }
  }

  /**
   * Writes "success" into output, replacing any key of that name, and sends it under method plus
   * "Processed", for example "loadPlayerData" becomes "loadPlayerDataProcessed". If the put
   * throws, the failure is logged and the native side gets no reply at all.
   */
  private void sendProcessed(String method, boolean success, JSONObject output){
    try {
      output.put("success", success);
      AndroidNDKHelper.SendMessageWithParameters(method + "Processed", output);
    } catch (JSONException e) {
      Log.e("Rainbowtail", "", e);
    }
  }

  /**
   * The signed-in player, or null (and a failure reply) when there is none linked to Facebook.
   */
  private ParseUser currentPlayer(String method){
    // Callers must return as soon as this gives null, because the failure reply has already been
    // sent and a second reply would follow otherwise.
    ParseUser user = ParseUser.getCurrentUser();
    // A Parse user that is not linked to Facebook counts as signed out, since the fbId that keys
    // the player's rows is written by loginFacebook.
    if (user != null && ParseFacebookUtils.isLinked(user)) {
      return user;
    }
    Log.d("Rainbowtail", method + " not connected");
    sendProcessed(method, false, new JSONObject());
    return null;
  }

  /**
   * Copies every top-level key unchanged onto the row. Existing columns with the same name are
   * overwritten and other columns are left alone. If a key fails midway, the keys copied before it
   * stay on the row.
   */
  private static void putAll(ParseObject row, JSONObject values) throws JSONException {
    for (Iterator<String> keys = values.keys(); keys.hasNext();) {
      String key = keys.next();
      row.put(key, values.get(key));
    }
  }

  /**
   * A PlayerStatus row as the native side reads it: GameStateFile left out, UserID as a string and
   * every other column as a JSON array.
   */
  private static JSONObject playerStatus(ParseObject pObj) throws JSONException {
    // Columns are walked in the row's key order. Apart from the two named columns, each column is
    // read with getJSONArray, so the native side always gets arrays for them.
    JSONObject dataObj = new JSONObject();
    for(String key : pObj.keySet()){
      if(key.equals("GameStateFile")){
        continue;
      }else if(key.equals("UserID")){
        dataObj.put("UserID", pObj.getString("UserID"));
      }else{
        dataObj.put(key, pObj.getJSONArray(key));
      }
    }
    return dataObj;
  }

  /**
   * Replies to a query: success with what fill put in the output when it found what to send, else
   * failure with the output as it stands (a Parse error or a JSONException is logged).
   */
  private abstract class QueryReply implements FindCallback<ParseObject> {
    private final String method;
    /**
     * The output passed in by the caller is the one replied with, so keys put before the query
     * (such as year and month) appear in both success and failure replies.
     */
    private final JSONObject output;

    QueryReply(String method, JSONObject output){
      this.method = method;
      this.output = output;
    }

    /**
     * Returns false when there is nothing to send, for example when no row was found, and the
     * reply is then a failure. Keys that fill put before returning false stay in the output.
     */
    abstract boolean fill(List<ParseObject> list, JSONObject output) throws JSONException;

    @Override
    public void done(List<ParseObject> list, ParseException ex) {
      try {
        // fill runs only when Parse reported no error.
        if (ex == null && fill(list, output)) {
          sendProcessed(method, true, output);
          return;
        }
      } catch (JSONException e) {
        Log.e("Rainbowtail", "", e);
      }
      Log.d("Rainbowtail", method + ", Error " + ex);
      sendProcessed(method, false, output);
    }
  }

  /**
   * Opens the Facebook login with these read permissions. On success it stores the current
   * profile's id and name on the Parse user as fbId and fbName, saves the user, and replies with
   * both values.
   */
  public void loginFacebook(JSONObject inputJson){
    ParseFacebookUtils.logInWithReadPermissionsInBackground(_AppActivity, Arrays.asList("public_profile", "user_friends"), new LogInCallback() {
      @Override
      public void done(ParseUser user, ParseException err) {
        // A null user means the login failed or was cancelled; err is only logged.
        if (user == null) {
          Log.d("Rainbowtail", "loginFacebook, no user: " + err);
          sendProcessed("loginFacebook", false, new JSONObject());
          return;
        }
        final Profile profile = Profile.getCurrentProfile();
        // This fbId is the key that every PlayerStatus, PlayerMessage and PlayerArena lookup below
        // uses for the player.
        user.put("fbId", profile.getId());
        user.put("fbName", profile.getName());
        user.saveInBackground(new SaveCallback() {
          @Override
          public void done(ParseException e) {
            JSONObject output = new JSONObject();
            try {
              output.put("fbId", profile.getId());
              output.put("fbName", profile.getName());
            } catch (JSONException e1) {
              Log.e("Rainbowtail", "", e1);
            }
            // fbId and fbName are sent even when the save failed; success reports only whether the
            // save went through.
            sendProcessed("loginFacebook", e == null, output);
          }
        });
      }
    });
  }

  public void logoutFacebook(){
    // Logs out of Parse only; afterwards every call that goes through currentPlayer fails until
    // loginFacebook runs again.
    ParseUser.logOut();
    sendProcessed("logoutFacebook", true, new JSONObject());
  }

  public void isFacebookConnected(JSONObject inputJson){
    ParseUser user = ParseUser.getCurrentUser();
    JSONObject output = new JSONObject();
    try {
      // Uses the same test as currentPlayer, but always replies with success true and puts the
      // state in "connected".
      output.put("connected", user != null && ParseFacebookUtils.isLinked(user));
    } catch (JSONException e) {
      Log.e("Rainbowtail", "", e);
    }
    sendProcessed("isFacebookConnected", true, output);
  }

  /**
   * Finds the row of the query, or takes newRow when there is none, gives it every input key and
   * saves it.
   */
  private void saveRow(final String method, ParseQuery<ParseObject> query, final ParseObject newRow, final JSONObject inputJson){
    // Looks up at most one row; if several rows match, only the first one the server returns is
    // updated.
    query.setLimit(1);
    query.findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> list, ParseException ex) {
        if (ex != null) {
          Log.d("Rainbowtail", method + ", Error " + ex);
          sendProcessed(method, false, new JSONObject());
          return;
        }
        // When nothing matches, newRow is used; callers fill it with the key columns so the next
        // save finds the same row. The input keys are copied on top, so an input key with the same
        // name as a key column overrides it.
        ParseObject row = list.isEmpty() ? newRow : list.get(0);
        try {
          // On a failure here the row is not saved, even though some keys may already be on it.
          putAll(row, inputJson);
        } catch (JSONException e) {
          Log.e("Rainbowtail", "", e);
          sendProcessed(method, false, new JSONObject());
          return;
        }
        row.saveInBackground(new SaveCallback() {
          @Override
          public void done(ParseException e) {
            // The reply holds only "success".
            sendProcessed(method, e == null, new JSONObject());
          }
        });
      }
    });
  }

  public void savePlayerData(JSONObject inputJson){
    ParseUser user = currentPlayer("savePlayerData");
    if (user == null) {
      return;
    }
    // The fbId keys both the new row and the query, so repeated saves keep updating one
    // PlayerStatus row per player instead of adding rows.
    ParseObject newRow = new ParseObject("PlayerStatus");
    newRow.put("UserID", user.getString("fbId"));
    ParseQuery<ParseObject> query = ParseQuery.getQuery("PlayerStatus");
    query.whereEqualTo("UserID", user.getString("fbId"));
    saveRow("savePlayerData", query, newRow, inputJson);
  }

  /**
   * Replies with the player's PlayerStatus row in the native shape. A player with no row gets a
   * failure with an empty output.
   */
  public void loadPlayerData(JSONObject inputJson){
    ParseUser user = currentPlayer("loadPlayerData");
    if (user == null) {
      return;
    }
    ParseQuery<ParseObject> query = ParseQuery.getQuery("PlayerStatus");
    query.whereEqualTo("UserID", user.getString("fbId"));
    query.setLimit(1);
    query.findInBackground(new QueryReply("loadPlayerData", new JSONObject()) {
      boolean fill(List<ParseObject> list, JSONObject output) throws JSONException {
        if (list.isEmpty()) {
          return false;
        }
        output.put("PlayerStatus", playerStatus(list.get(0)));
        return true;
      }
    });
  }

  /**
   * Needs no signed-in player; the input "FriendIds" must be an array of strings, or the call
   * fails before any query.
   */
  public void getAppFriendsPlayerStatusForFriendPetLeader(JSONObject inputJson){
    List<String> friendIds = new ArrayList<String>();
    try {
      JSONArray friendIdsJson = inputJson.getJSONArray("FriendIds");
      for(int i = 0 ; i < friendIdsJson.length() ; i++){
        friendIds.add(friendIdsJson.getString(i));
      }
    } catch (JSONException e) {
      Log.e("Rainbowtail", "", e);
      sendProcessed("getAppFriendsPlayerStatusForFriendPetLeader", false, new JSONObject());
      return;
    }
    ParseQuery<ParseObject> query = ParseQuery.getQuery("PlayerStatus");
    // Ids that have no PlayerStatus row simply do not appear in the result.
    query.whereContainedIn("UserID", friendIds);
    // At most 30 rows come back, so with more friends the rest are left out.
    query.setLimit(30);
    query.findInBackground(new QueryReply("getAppFriendsPlayerStatusForFriendPetLeader", new JSONObject()) {
      boolean fill(List<ParseObject> list, JSONObject output) throws JSONException {
        JSONArray playerStatusList = new JSONArray();
        for (ParseObject pObj : list) {
          playerStatusList.put(playerStatus(pObj));
        }
        output.put("PlayerStatusList", playerStatusList);
        // Always true, so an empty result still succeeds, with an empty PlayerStatusList.
        return true;
      }
    });
  }

  /**
   * year and month are copied into the output before the query, so the reply names them even on
   * failure. If "month" is missing, the failure reply carries only year.
   */
  public void getMonthlyStampEntryParseInYearMonth(JSONObject inputJson){
    JSONObject output = new JSONObject();
    ParseQuery<ParseObject> query = ParseQuery.getQuery("MonthlyStampEntry");
    try {
      output.put("year", inputJson.getInt("year"));
      output.put("month", inputJson.getInt("month"));
      // Input keys "year" and "month" match the columns "Year" and "Month".
      query.whereEqualTo("Year", inputJson.getInt("year"));
      query.whereEqualTo("Month", inputJson.getInt("month"));
    } catch (JSONException e) {
      Log.e("Rainbowtail", "", e);
      sendProcessed("getMonthlyStampEntryParseInYearMonth", false, output);
      return;
    }
    query.setLimit(1);
    query.findInBackground(new QueryReply("getMonthlyStampEntryParseInYearMonth", output) {
      boolean fill(List<ParseObject> list, JSONObject output) throws JSONException {
        if (list.isEmpty()) {
          return false;
        }
        // Only the Stamps array of the first matching entry is sent.
        output.put("Stamps", list.get(0).getJSONArray("Stamps"));
        return true;
      }
    });
  }

  /**
   * Saves one PlayerMessage row per message, every key a column. With a method name the reply is
   * that method's, carrying output.
   */
  private void saveMessages(JSONArray messages, String method, JSONObject output){
    // All rows are built before any save, so one message that cannot be read stops the whole batch
    // and nothing is saved.
    List<ParseObject> rows = new ArrayList<ParseObject>();
    try {
      for(int i = 0 ; i < messages.length() ; i++){
        ParseObject row = new ParseObject("PlayerMessage");
        putAll(row, messages.getJSONObject(i));
        rows.add(row);
      }
    } catch (JSONException e) {
      Log.e("Rainbowtail", "", e);
      // With a null method there is no reply at all; savePlayerMessageArray depends on this.
      if (method != null) {
        sendProcessed(method, false, new JSONObject());
      }
      return;
    }
    saveRows(rows, method, output);
  }

  private void saveRows(List<ParseObject> rows, final String method, final JSONObject output){
    // The whole list is saved in one call; with a null method, an error is only logged.
    ParseObject.saveAllInBackground(rows, new SaveCallback() {
      @Override
      public void done(ParseException e) {
        if (e != null) {
          Log.e("Rainbowtail", "saveAllInBackground, Error", e);
        }
        if (method != null) {
          sendProcessed(method, e == null, output);
        }
      }
    });
  }

  public void sendMessages(JSONObject inputJson){
    try {
      // A missing "Messages" array fails here; each message's keys become columns of its row.
      saveMessages(inputJson.getJSONArray("Messages"), "sendMessages", new JSONObject());
    } catch (JSONException e) {
      Log.e("Rainbowtail", "", e);
      sendProcessed("sendMessages", false, new JSONObject());
    }
  }

  /**
   * Saves without any reply to the native side; failures are only logged.
   */
  public void savePlayerMessageArray(JSONArray messages){
    saveMessages(messages, null, null);
  }

  /**
   * The rows are saved as they are given; there is no reply, and errors are only logged.
   */
  public void saveInviteFriendArray(List<ParseObject> invites){
    saveRows(invites, null, null);
  }

  /**
   * Fetches messages addressed to the player's fbId, newest first, at most 30 of them.
   */
  public void fetchMessageEntryParse(JSONObject inputJson){
    ParseUser user = currentPlayer("fetchMessageEntryParse");
    if (user == null) {
      return;
    }
    ParseQuery<ParseObject> query = ParseQuery.getQuery("PlayerMessage");
    query.whereEqualTo("toUserID", user.getString("fbId"));
    query.addDescendingOrder("createdAt");
    query.setLimit(30);
    query.findInBackground(new QueryReply("fetchMessageEntryParse", new JSONObject()) {
      boolean fill(List<ParseObject> list, JSONObject output) throws JSONException {
        JSONArray messageList = new JSONArray();
        for (ParseObject pObj : list) {
          JSONObject dataObj = new JSONObject();
          // objectId is included so the native side can pass it back to messageTrashDeleteMsg.
          dataObj.put("objectId", pObj.getObjectId());
          dataObj.put("messageType", pObj.getString("messageType"));
          dataObj.put("messageTypeFull", pObj.getString("messageTypeFull"));
          // Read back as a JSON object, which is how sendGift stores it.
          dataObj.put("messageObject", pObj.getJSONObject("messageObject"));
          dataObj.put("fromUsername", pObj.getString("fromUsername"));
          dataObj.put("fromUserID", pObj.getString("fromUserID"));
          dataObj.put("toUserID", pObj.getString("toUserID"));
          messageList.put(dataObj);
        }
        output.put("MessageList", messageList);
        return true;
      }
    });
  }

  /**
   * Deletes a PlayerMessage row by its objectId without fetching it first. The reply echoes the
   * objectId whether or not the delete succeeded.
   */
  public void messageTrashDeleteMsg(JSONObject inputJson){
    final JSONObject output = new JSONObject();
    try {
      output.put("objectId", inputJson.getString("objectId"));
    } catch (JSONException e) {
      Log.e("Rainbowtail", "", e);
      sendProcessed("messageTrashDeleteMsg", false, output);
      return;
    }
    // optString reads back the id that was just put, which is known to be there.
    ParseObject.createWithoutData("PlayerMessage", output.optString("objectId")).deleteInBackground(new DeleteCallback() {
      @Override
      public void done(ParseException e) {
        sendProcessed("messageTrashDeleteMsg", e == null, output);
      }
    });
  }

  /**
   * One gift message per friend, the player's own id skipped; the reply carries the messages.
   */
  private void sendGift(String method, JSONObject inputJson, String type, String messageTypeFull){
    // Player check comes first, so a signed-out user gets a failure even when the input is valid.
    ParseUser user = currentPlayer(method);
    if (user == null) {
      return;
    }
    final String fromUserID = user.getString("fbId");
    JSONArray giftList = new JSONArray();
    JSONObject output = new JSONObject();
    try {
      JSONArray friendIds = inputJson.getJSONArray("FriendIds");
      for(int i = 0 ; i < friendIds.length() ; i++){
        String toUserID = friendIds.getString(i);
        // The comparison ignores case, so the player's own id in FriendIds, in any case, produces
        // no gift.
        if(fromUserID.equalsIgnoreCase(toUserID)){
          Log.d("Rainbowtail", "User from equal to, ignore gift");
          continue;
        }
        JSONObject messageObject = new JSONObject();
        messageObject.put("type", type);
        JSONObject playerMessage = new JSONObject();
        playerMessage.put("messageType", "gift");
        playerMessage.put("messageTypeFull", messageTypeFull);
        playerMessage.put("messageObject", messageObject);
        // The sender name is the fbName stored on the user by loginFacebook.
        playerMessage.put("fromUsername", user.getString("fbName"));
        playerMessage.put("fromUserID", fromUserID);
        playerMessage.put("toUserID", toUserID);
        giftList.put(playerMessage);
      }
      // RequestList holds exactly the messages handed to saveMessages, so the native side sees
      // what was sent.
      output.put("RequestList", giftList);
    } catch (JSONException e) {
      Log.e("Rainbowtail", "", e);
      sendProcessed(method, false, new JSONObject());
      return;
    }
    // The reply waits for the save, and its success follows the save's result.
    saveMessages(giftList, method, output);
  }

  public void sendFriendGift(JSONObject inputJson){
    try {
      String type = inputJson.getString("type");
      // For example, type "life" gives messageTypeFull "gift_life". A missing "type" fails before
      // the player is checked.
      sendGift("sendFriendGift", inputJson, type, "gift_" + type);
    } catch (JSONException e) {
      Log.e("Rainbowtail", "", e);
      sendProcessed("sendFriendGift", false, new JSONObject());
    }
  }

  public void sendFacebookConnectGift(JSONObject inputJson){
    // Same path as sendFriendGift, but with the type and full message type fixed.
    sendGift("sendFacebookConnectGift", inputJson, "life", "gift_facebook_connect");
  }

  /**
   * Replies with the Season and Floor of the player's row that has the highest Season. A player
   * with no arena row gets a failure.
   */
  public void fetchLatestArenaLevel(JSONObject inputJson){
    ParseUser user = currentPlayer("fetchLatestArenaLevel");
    if (user == null) {
      return;
    }
    ParseQuery<ParseObject> query = ParseQuery.getQuery("PlayerArena");
    // Arena rows are keyed by the column FBIdFromParse, not UserID.
    query.whereEqualTo("FBIdFromParse", user.getString("fbId"));
    query.addDescendingOrder("Season");
    query.setLimit(1);
    query.findInBackground(new QueryReply("fetchLatestArenaLevel", new JSONObject()) {
      boolean fill(List<ParseObject> list, JSONObject output) throws JSONException {
        if (list.isEmpty()) {
          return false;
        }
        // getNumber keeps the stored number type instead of forcing an int.
        output.put("Season", list.get(0).getNumber("Season"));
        output.put("Floor", list.get(0).getNumber("Floor"));
        return true;
      }
    });
  }

  /**
   * Keeps one PlayerArena row per player and season.
   */
  public void saveArenaProgress(JSONObject inputJson){
    ParseUser user = currentPlayer("saveArenaProgress");
    if (user == null) {
      return;
    }
    ParseObject newRow = new ParseObject("PlayerArena");
    newRow.put("FBIdFromParse", user.getString("fbId"));
    newRow.put("FBName", user.getString("fbName"));
    ParseQuery<ParseObject> query = ParseQuery.getQuery("PlayerArena");
    query.whereEqualTo("FBIdFromParse", user.getString("fbId"));
    try {
      // Season is not put on newRow; a new row gets it from the input through putAll, since the
      // input must contain "Season" for this query anyway.
      query.whereEqualTo("Season", inputJson.getInt("Season"));
    } catch (JSONException e) {
      Log.e("Rainbowtail", "", e);
      sendProcessed("saveArenaProgress", false, new JSONObject());
      return;
    }
    saveRow("saveArenaProgress", query, newRow, inputJson);
  }
}
