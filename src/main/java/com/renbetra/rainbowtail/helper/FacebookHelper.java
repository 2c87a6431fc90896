/*
 * Connects the cocos2d-x game's native side to Facebook dialogs and Parse queries. Each public
 * method takes a JSONObject of arguments, starts a dialog or a background query, and reports back
 * by passing a named message and a JSON payload to AndroidNDKHelper.SendMessageWithParameters. One
 * shared instance is created by init with the hosting activity and fetched by getInstance, so init
 * has to run before any other call. The invite, ask-for-key and ask-for-life flows first check
 * that the current ParseUser is linked to Facebook. They then open a GameRequestDialog on the
 * AppActivity's callback manager and, on success, save player messages through ParseHelper. The
 * arena methods query the PlayerArena, ArenaStats and PlayerStatus classes, flatten rows into
 * JSON, and answer with a success flag plus the lists.
 */
package com.renbetra.rainbowtail.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton used from native calls. The activity passed to init must really be an AppActivity,
 * because every dialog registration casts it to reach getCallbackManager.
 */
public class FacebookHelper {

  /**
   * Set once by init and returned by getInstance. A second init call does not replace it.
   */
  private static FacebookHelper _inst = null;
  private Cocos2dxActivity _AppActivity;
  /**
   * Holds only the most recent dialog from showProgressingUI. If it is shown twice before a
   * dismiss, the first dialog loses its reference and removeProgressingUI closes only the second.
   */
  private ProgressDialog dialog;
  private GameRequestDialog inviteFriendGameRequestDialog;
  /**
   * Remembers the raw callback prefix from the last inviteFriend call that got past the
   * Facebook-link check.
   */
  private String inviteFriendCallbackName;
  private GameRequestDialog askForKeysGameRequestDialog;
  private GameRequestDialog askForLivesGameRequestDialog;
  /**
   * Markers for which request flow opened a dialog last. Each flow writes its own value into
   * shareState just before building its dialog.
   */
  private static final short RTFBShareStateInviteFriend = 0;
  private static final short RTFBShareStateAskForLife = 1;
  private static final short RTFBShareStateAskForKey = 2;
  private Context context;
  /**
   * Starts as the ask-for-life marker until one of the request flows runs.
   */
  private short shareState = RTFBShareStateAskForLife;
  /**
   * Rebuilt by askForLivesWithFriendIDs and read later by that dialog's onSuccess. A second ask
   * call before the first dialog finishes therefore replaces the list the first callback saves and
   * reports.
   */
  private JSONArray askForLivesList;
  /**
   * Same lifecycle as askForLivesList, but owned by the key-request flow.
   */
  private JSONArray askForKeysList;

  /**
   * Keeps the activity twice: as a Cocos2dxActivity for building Facebook dialogs, and as a
   * Context for ProgressDialog.
   */
  private FacebookHelper(Cocos2dxActivity _AppActivity){
    this._AppActivity = _AppActivity;
    this.context = _AppActivity;
  }

  /**
   * Only the first call creates the instance. Later calls with a different activity are ignored,
   * so the helper keeps using the first activity it was given.
   */
  public static void init(Cocos2dxActivity _AppActivity){
    if(_inst == null){
      _inst = new FacebookHelper(_AppActivity);
    }
  }

  /**
   * Throws instead of returning null, so a missing init call fails loudly at the first use.
   */
  public static FacebookHelper getInstance(){
    if(_inst == null){
      throw new NullPointerException("The FacebookHelper haven't been initialize yet. Call FacebookHelper.init() in Activity.onCreate().");
    }else{
      return _inst;
    }
  }

  @SuppressWarnings("unused")
  public void showProgressingUI(JSONObject inputJson){
    // The input JSON is not read. The dialog has no title and the fixed text "Loading", and it
    // stays up until removeProgressingUI runs.
    dialog = ProgressDialog.show(context, null, "Loading");
  }
  @SuppressWarnings("unused")
  public void removeProgressingUI(){
    // Assumes showProgressingUI ran first, since dialog starts out null.
    dialog.dismiss();
  }

  /**
   * Opens a Facebook game-request picker limited to friends who do not use the app yet. On success
   * it stores one InviteFriend row per chosen friend and reports the recipient ids.
   */
  @SuppressWarnings("unused")
  public void inviteFriend(JSONObject inputJson){
    Log.d("Rainbowtail", "FacebookHelper inviteFriend");
    ParseUser user = ParseUser.getCurrentUser();
    String fbId = (String) user.get("fbId");

    // Defaults to an empty prefix when "Callback" is missing, so the messages become just
    // "DidComplete", "DidCancel" and "DidFail". With "Callback":"menuInvite" they are
    // "menuInviteDidComplete" and so on.
    String callbackName = "";
    try {
      callbackName = inputJson.getString("Callback");
    } catch (JSONException e) {
      Log.e("Rainbowtail", "", e);
    }
    final String cbDidComplete = callbackName + "DidComplete";
    final String cbDidCancel = callbackName + "DidCancel";
    final String cbDidFail = callbackName + "DidFail";
    final String fromUserID = (String) user.get("fbId");
    final String fromUsername = (String) user.get("fbName");
    // An unlinked user gets the fail message at once, and no dialog is built.
    if(!ParseFacebookUtils.isLinked(user)){
      Log.d("Rainbowtail", "inviteFriend not connected");
      AndroidNDKHelper.SendMessageWithParameters(cbDidFail, null);
    }else{
      shareState = RTFBShareStateInviteFriend;
      inviteFriendCallbackName = callbackName;
      // A new dialog is built on every call. Registering it on the activity's callback manager is
      // what routes the dialog's activity result back into the callback below.
      inviteFriendGameRequestDialog = new GameRequestDialog(_AppActivity);
      // Callback registration
      inviteFriendGameRequestDialog.registerCallback(
        ((AppActivity) _AppActivity).getCallbackManager(),
        new FacebookCallback<GameRequestDialog.Result>() {
          public void onSuccess(GameRequestDialog.Result result) {
            String id = result.getRequestId();
            Log.d("Rainbowtail", "inviteFriendGameRequestDialog onSuccess requestId: " + id);
            // Builds one InviteFriend ParseObject per recipient, all sharing the same requestID.
            // Each messageObject stores the whole recipient list under "to". For example, three
            // recipients give three rows, and each row's "to" lists all three ids.
            List<String> tos = result.getRequestRecipients();
            List<ParseObject> invites = new ArrayList<ParseObject>();
            JSONArray inviteFriendList =  new JSONArray();
            for(int i = 0 ; i < tos.size() ; i++){
              String toUserID = tos.get(i);
              JSONObject messageObject = new JSONObject();
              try {
                messageObject.put("request", id);
                messageObject.put("to", tos);
                ParseObject playerMessage = new ParseObject("InviteFriend");
                playerMessage.put("messageType", "invite");
                playerMessage.put("messageTypeFull", "invite_friend");
                playerMessage.put("messageObject", messageObject);
                playerMessage.put("fromUsername", fromUsername);
                playerMessage.put("fromUserID", fromUserID);
                playerMessage.put("toUserID", toUserID);
                playerMessage.put("requestID", id);
                invites.add(playerMessage);
                inviteFriendList.put(toUserID);
              } catch (JSONException e) {
                Log.e("Rainbowtail", "", e);
              }
            }
            // All rows are handed to ParseHelper in one batch after the loop. The native side then
            // receives RequestList as the recipient ids in the order Facebook returned them.
            ParseHelper.getInstance().saveInviteFriendArray(invites);
            JSONObject output = new JSONObject();
            try {
              output.put("RequestList", inviteFriendList);
              AndroidNDKHelper.SendMessageWithParameters(cbDidComplete, output);
            } catch (JSONException e) {
              Log.e("Rainbowtail", "", e);
            }
          }
          public void onCancel() {
            Log.d("Rainbowtail", "inviteFriendGameRequestDialog onCancel");
            AndroidNDKHelper.SendMessageWithParameters(cbDidCancel, null);
          }
          public void onError(FacebookException exception) {
            Log.d("Rainbowtail", "inviteFriendGameRequestDialog onError");
            AndroidNDKHelper.SendMessageWithParameters(cbDidFail, null);
          }
        });

      // No recipients are preset. The APP_NON_USERS filter makes the player choose among friends
      // who have not installed the app.
      GameRequestContent gameRequestContent = new GameRequestContent.Builder()
        .setMessage("Play with me.")
        .setTitle("Rainbowtail")
        .setFilters(GameRequestContent.Filters.APP_NON_USERS)
        .build();

      inviteFriendGameRequestDialog.show(gameRequestContent);
    }
  }

  @SuppressWarnings("unused")
  public void askFriendForKey(JSONObject inputJson){
    Log.d("Rainbowtail", "FacebookHelper askFriendForKey");
    JSONArray friendIds;
    try {
      friendIds = inputJson.getJSONArray("FriendIds");
      String area = inputJson.getString("Area");
      askForKeysWithFriendIDs(friendIds, area);
    } catch (JSONException e) {
      Log.e("Rainbowtail", e.getMessage());
      AndroidNDKHelper.SendMessageWithParameters("askFriendForKeyDidFail", null);
    }
  }

  @SuppressWarnings("unused")
  public void askFriendForLife(JSONObject inputJson){
    Log.d("Rainbowtail", "FacebookHelper askFriendForLife");
    JSONArray friendIds;
    try {
      friendIds = inputJson.getJSONArray("FriendIds");
      askForLivesWithFriendIDs(friendIds);
    } catch (JSONException e) {
      Log.e("Rainbowtail", e.getMessage());
      AndroidNDKHelper.SendMessageWithParameters("askFriendForLifeDidFail", null);
    }
  }

  @SuppressWarnings("unused")
  public void fbShareNewPet(JSONObject inputJson){
    try {

      Log.d("Rainbowtail", "java-FacebookHelper fbShareNewPet URL = " + inputJson.getString("URL"));

      ShareDialog shareDialog = new ShareDialog(_AppActivity);
      ShareLinkContent content = new ShareLinkContent.Builder()
        .setContentUrl(Uri.parse(inputJson.getString("URL")))
        .build();

      // Unlike inviteFriend, the prefix key here is "CallbackName". When it is absent the prefix
      // is empty, as in inviteFriend.
      String callbackName = "";
      try {
        callbackName = inputJson.getString("CallbackName");
      } catch (JSONException e) {
        Log.e("Rainbowtail", "", e);
      }
      final String cbDidComplete = callbackName + "DidComplete";
      final String cbDidCancel = callbackName + "DidCancel";
      final String cbDidFail = callbackName + "DidFail";

      shareDialog.registerCallback(
        ((AppActivity) _AppActivity).getCallbackManager(),
        new FacebookCallback<Sharer.Result>() {
          @Override
          public void onSuccess(Sharer.Result result) {
            AndroidNDKHelper.SendMessageWithParameters(cbDidComplete, null);
          }

          @Override
          public void onCancel() {
            Log.e("Rainbowtail", "shareDialog " + "onCancel");
            AndroidNDKHelper.SendMessageWithParameters(cbDidCancel, null);
          }

          @Override
          public void onError(FacebookException error) {
            Log.e("Rainbowtail", "shareDialog " + "onError");
            AndroidNDKHelper.SendMessageWithParameters(cbDidFail, null);
          }
        });

      shareDialog.show(content, ShareDialog.Mode.FEED);
    } catch (JSONException e) {
      Log.e("Rainbowtail", e.getMessage());
    }
  }

  /**
   * Builds one JSON player message per friend id, skipping the player's own id, and opens an
   * ASKFOR game request preset to those recipients. The message list waits in askForKeysList until
   * the dialog succeeds.
   */
  public void askForKeysWithFriendIDs(JSONArray friendIds, String area){
    ParseUser user = ParseUser.getCurrentUser();
    String fbId = (String) user.get("fbId");
    if(!ParseFacebookUtils.isLinked(user)){
      Log.d("Rainbowtail", "askForKeysWithFriendIDs not connected");
      AndroidNDKHelper.SendMessageWithParameters("askFriendForKeyDidFail", null);
    }else{
      shareState = RTFBShareStateAskForKey;
      Log.d("Rainbowtail", "askForKeysWithFriendIDs my fbid " + user.toString());
      Log.d("Rainbowtail", "askForKeysWithFriendIDs friendIds: " + friendIds.toString());
      final String fromUserID = (String) user.get("fbId");
      final String fromUsername = (String) user.get("fbName");
      List<String> recipients = new ArrayList<String>();
      // Reset before the loop, so only this call's messages are saved on success.
      askForKeysList = new JSONArray();
      for(int i = 0 ; i < friendIds.length() ; i++){
        try {
          String toUserID = friendIds.getString(i);
          JSONObject playerMessage = new JSONObject();
          JSONObject messageObject = new JSONObject();
          // The area from askFriendForKey travels inside messageObject next to the "key" type.
          messageObject.put("type", "key");
          messageObject.put("area", area);
          playerMessage.put("messageType", "request");
          playerMessage.put("messageTypeFull", "request_key");
          playerMessage.put("messageObject", messageObject);
          playerMessage.put("fromUsername", fromUsername);
          playerMessage.put("fromUserID", fromUserID);
          playerMessage.put("toUserID", toUserID);
          // Comparison ignores case. For example, if fromUserID is "123" and friendIds is
          // ["123","456"], one message is kept and recipients is ["456"].
          if(fromUserID.equalsIgnoreCase(toUserID)){
            Log.d("Rainbowtail", "User from equal to, ignore request");
          }else{
            askForKeysList.put(playerMessage);
            recipients.add(toUserID);
          }
        } catch (JSONException e) {
          Log.e("Rainbowtail", "", e);
        }
      }
      askForKeysGameRequestDialog = new GameRequestDialog(_AppActivity);
      // Callback registration
      askForKeysGameRequestDialog.registerCallback(
        ((AppActivity) _AppActivity).getCallbackManager(),
        new FacebookCallback<GameRequestDialog.Result>() {
          public void onSuccess(GameRequestDialog.Result result) {
            String id = result.getRequestId();
            Log.d("Rainbowtail", "askForKeysGameRequestDialog onSuccess requestId: " + id);
            // Reads the field at callback time, then saves and echoes it. Here RequestList holds
            // full message objects, not just ids as in inviteFriend.
            ParseHelper.getInstance().savePlayerMessageArray(askForKeysList);
            JSONObject output = new JSONObject();
            try {
              output.put("RequestList", askForKeysList);
              AndroidNDKHelper.SendMessageWithParameters("askFriendForKeyDidComplete", output);
            } catch (JSONException e) {
                Log.e("Rainbowtail", "", e);
            }
          }
          public void onCancel() {
            Log.d("Rainbowtail", "askForKeysGameRequestDialog onCancel");
            AndroidNDKHelper.SendMessageWithParameters("askFriendForKeyDidCancel", null);
          }
          public void onError(FacebookException exception) {
            Log.d("Rainbowtail", "askForKeysGameRequestDialog onError");
            AndroidNDKHelper.SendMessageWithParameters("askFriendForKeyDidFail", null);
          }
        });

      // Recipients are preset from the filtered list, and the ASKFOR action type is used. The same
      // fixed string is passed as both the object id and the request data.
      GameRequestContent gameRequestContent = new GameRequestContent.Builder()
        .setMessage("Send me a key.")
        .setTitle("Rainbowtail")
        .setRecipients(recipients)
        .setObjectId("995946583852312")
        .setData("995946583852312")
        .setActionType(GameRequestContent.ActionType.ASKFOR)
        .build();

      askForKeysGameRequestDialog.show(gameRequestContent);
    }
  }

  /**
   * Mirrors askForKeysWithFriendIDs with "life" as the type and no area. It keeps its pending
   * messages in askForLivesList and reports under the askFriendForLife names.
   */
  public void askForLivesWithFriendIDs(JSONArray friendIds){
    ParseUser user = ParseUser.getCurrentUser();
    String fbId = (String) user.get("fbId");
    if(!ParseFacebookUtils.isLinked(user)){
      Log.d("Rainbowtail", "askForLivesWithFriendIDs not connected");
      AndroidNDKHelper.SendMessageWithParameters("askFriendForLifeDidFail", null);
    }else{
      shareState = RTFBShareStateAskForLife;
      Log.d("Rainbowtail", "askForLivesWithFriendIDs my fbid " + user.toString());
      Log.d("Rainbowtail", "askForLivesWithFriendIDs friendIds: " + friendIds.toString());
      final String fromUserID = (String) user.get("fbId");
      final String fromUsername = (String) user.get("fbName");
      List<String> recipients = new ArrayList<String>();
      askForLivesList = new JSONArray();
      for(int i = 0 ; i < friendIds.length() ; i++){
        try {
          String toUserID = friendIds.getString(i);
          JSONObject playerMessage = new JSONObject();
          JSONObject messageObject = new JSONObject();
          messageObject.put("type", "life");
          playerMessage.put("messageType", "request");
          playerMessage.put("messageTypeFull", "request_life");
          playerMessage.put("messageObject", messageObject);
          playerMessage.put("fromUsername", fromUsername);
          playerMessage.put("fromUserID", fromUserID);
          playerMessage.put("toUserID", toUserID);
          // Self-requests are dropped with the same case-insensitive comparison as in the key
          // flow.
          if(fromUserID.equalsIgnoreCase(toUserID)){
            Log.d("Rainbowtail", "User from equal to, ignore request");
          }else{
            askForLivesList.put(playerMessage);
            recipients.add(toUserID);
          }
        } catch (JSONException e) {
          Log.e("Rainbowtail", "", e);
        }
      }
      askForLivesGameRequestDialog = new GameRequestDialog(_AppActivity);
      // Callback registration
      askForLivesGameRequestDialog.registerCallback(
        ((AppActivity) _AppActivity).getCallbackManager(),
        new FacebookCallback<GameRequestDialog.Result>() {
          public void onSuccess(GameRequestDialog.Result result) {
            String id = result.getRequestId();
            Log.d("Rainbowtail", "askForLivesGameRequestDialog onSuccess requestId: " + id);
            // Saves and echoes the list as it stands when the dialog succeeds, which may be a
            // newer list if another ask call ran in between.
            ParseHelper.getInstance().savePlayerMessageArray(askForLivesList);
            JSONObject output = new JSONObject();
            try {
              output.put("RequestList", askForLivesList);
              AndroidNDKHelper.SendMessageWithParameters("askFriendForLifeDidComplete", output);
            } catch (JSONException e) {
                Log.e("Rainbowtail", "", e);
            }
          }
          public void onCancel() {
            Log.d("Rainbowtail", "askForLivesGameRequestDialog onCancel");
            AndroidNDKHelper.SendMessageWithParameters("askFriendForLifeDidCancel", null);
          }
          public void onError(FacebookException exception) {
            Log.d("Rainbowtail", "askForLivesGameRequestDialog onError");
            AndroidNDKHelper.SendMessageWithParameters("askFriendForLifeDidFail", null);
          }
        });

      // Same dialog shape as the key request, but with its own fixed string for object id and
      // data, and life-specific text.
      GameRequestContent gameRequestContent = new GameRequestContent.Builder()
        .setMessage("Send me a life.")
        .setTitle("Rainbowtail")
        .setRecipients(recipients)
        .setObjectId("1106423519427681")
        .setData("1106423519427681")
        .setActionType(GameRequestContent.ActionType.ASKFOR)
        .build();

      askForLivesGameRequestDialog.show(gameRequestContent);
    }
  }

  /**
   * Loads the season's PlayerArena rows for the given friend-and-self ids. The result is reported
   * as getPlayerArenaFriendOnlyWithSeasonProcessed with success, PlayerArenaList and callerName.
   */
  public void getPlayerArenaFriendOnlyWithSeason(JSONObject inputJson) {
    int tempSeason = 0;
    String callerNameS = "";
    List<String> friendAndSelfIdList = new ArrayList<String>();
    try {
      tempSeason = inputJson.getInt("season");
      callerNameS = inputJson.getString("callerName");
      JSONArray friendAndSelfIdListJson = inputJson.getJSONArray("FriendAndSelfIdList");
      for(int i = 0 ; i < friendAndSelfIdListJson.length() ; i++){
        friendAndSelfIdList.add(friendAndSelfIdListJson.getString(i));
      }
    } catch (JSONException e) {
      Log.e("Rainbowtail", "", e);
    }
    // The anonymous callback below needs final copies of these values.
    final int season = tempSeason;
    final String callerNameSFinal = callerNameS;
    ParseQuery<ParseObject> query = ParseQuery.getQuery("PlayerArena");
    query.whereEqualTo("Season", season);
    query.whereContainedIn("FBIdFromParse", friendAndSelfIdList);
    // Highest Floor comes first, then Score breaks ties, then the newest row. For example, Floor
    // 5/Score 100 comes before Floor 5/Score 80, which comes before Floor 4/Score 999. At most 30
    // rows are returned.
    query.addDescendingOrder("Floor");
    query.addDescendingOrder("Score");
    query.addDescendingOrder("createdAt");
    query.setLimit(30);
    query.findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> list, ParseException ex) {
        Log.d("Rainbowtail", "getPlayerArenaFriendOnlyWithSeason, findInBackground in");
        if (ex == null) {
          if (list != null && !list.isEmpty()) {
            JSONArray playerArenaList = new JSONArray();
            for (int i = 0 ; i < list.size(); i++) {
              ParseObject pObj = list.get(i);
              JSONObject dataObj = new JSONObject();
              try {
                dataObj.put("BestSeason", pObj.getNumber("BestSeason"));
                dataObj.put("BestSeasonRank", pObj.getNumber("BestSeasonRank"));
                dataObj.put("Conquered", pObj.getNumber("Conquered"));
                dataObj.put("FBIDFromJson", pObj.getString("FBIDFromJson"));
                dataObj.put("FBIdFromParse", pObj.getString("FBIdFromParse"));
                dataObj.put("FBName", pObj.getString("FBName"));
                dataObj.put("Floor", pObj.getNumber("Floor"));
                dataObj.put("Flurry", pObj.getJSONArray("Flurry"));
                dataObj.put("Score", pObj.getNumber("Score"));
                dataObj.put("Season", pObj.getNumber("Season"));
                dataObj.put("TimeFrom", pObj.getNumber("TimeFrom"));
                dataObj.put("TimeTo", pObj.getNumber("TimeTo"));
                // Converts milliseconds to seconds as a double. For example, 1500 ms becomes 1.5.
                dataObj.put("updatedAt", pObj.getUpdatedAt().getTime() / 1000.0);

                playerArenaList.put(dataObj);
                Log.d("Rainbowtail", "getPlayerArenaFriendOnlyWithSeason, Floor = " + pObj.getNumber("Floor") + " FBIdFromParse = " + pObj.getString("FBIdFromParse"));
              } catch (JSONException e) {
                Log.d("Rainbowtail", "getPlayerArenaFriendOnlyWithSeason, Error");
                JSONObject output = new JSONObject();
                try {
                  output.put("success", false);
                  output.put("PlayerArenaList", new JSONObject());
                  output.put("callerName", callerNameSFinal);
                  AndroidNDKHelper.SendMessageWithParameters("getPlayerArenaFriendOnlyWithSeasonProcessed", output);
                } catch (JSONException e1) {
                  Log.e("Rainbowtail", "", e1);
                }
                return;
              }

            }
            // These two log lines are wrapped in their own catch. With a single row, reading index
            // 1 throws, and that is only logged; the success message below is still sent.
            try {
              Log.d("Rainbowtail", "getPlayerArenaFriendOnlyWithSeason, playerArenaList.getJSONObject(0).toString() = " + playerArenaList.getJSONObject(0).toString());
              Log.d("Rainbowtail", "getPlayerArenaFriendOnlyWithSeason, playerArenaList.getJSONObject(1).toString() = " + playerArenaList.getJSONObject(1).toString());
            } catch (JSONException e) {
                Log.e("Rainbowtail", "", e);
            }
            JSONObject output = new JSONObject();
            try {
              output.put("success", true);
              output.put("PlayerArenaList", playerArenaList);
              output.put("callerName", callerNameSFinal);
              AndroidNDKHelper.SendMessageWithParameters("getPlayerArenaFriendOnlyWithSeasonProcessed", output);
            } catch (JSONException e1) {
              Log.e("Rainbowtail", "", e1);
            }
          } else {
            // Reached when the query returns no rows. No rows counts as failure, so an empty
            // friend list reaches the native side as success false, not as an empty success.
            Log.d("Rainbowtail", "getPlayerArenaFriendOnlyWithSeason, Error");
            JSONObject output = new JSONObject();
            try {
              output.put("success", false);
              output.put("PlayerArenaList", new JSONObject());
              output.put("callerName", callerNameSFinal);
              AndroidNDKHelper.SendMessageWithParameters("getPlayerArenaFriendOnlyWithSeasonProcessed", output);
            } catch (JSONException e1) {
              Log.e("Rainbowtail", "", e1);
            }
          }
        } else {
          // Reached when the query itself fails. It sends the same failure payload as the empty
          // case.
          Log.d("Rainbowtail", "getPlayerArenaFriendOnlyWithSeason, Error");
          JSONObject output = new JSONObject();
          try {
            output.put("success", false);
            output.put("PlayerArenaList", new JSONObject());
            output.put("callerName", callerNameSFinal);
            AndroidNDKHelper.SendMessageWithParameters("getPlayerArenaFriendOnlyWithSeasonProcessed", output);
          } catch (JSONException e1) {
              Log.e("Rainbowtail", "", e1);
          }
        }
      }
    });
  }

  /**
   * Fetches up to 30 ArenaStats rows for one season, in no set order. The reply echoes the season
   * next to the list. Unlike the PlayerArena conversions, it includes Rank and omits updatedAt.
   */
  public void getArenaStatsWithSeason(JSONObject inputJson) {
    int tempSeason = 0;
    try {
      tempSeason = inputJson.getInt("season");
    } catch (JSONException e) {
      Log.e("Rainbowtail", "", e);
    }
    final int season = tempSeason;
    ParseQuery<ParseObject> query = ParseQuery.getQuery("ArenaStats");
    query.whereEqualTo("Season", season);
    query.setLimit(30);
    query.findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> list, ParseException ex) {
        Log.d("Rainbowtail", "getArenaStatsWithSeason, findInBackground in");
        if (ex == null) {
          if (list != null && !list.isEmpty()) {
            JSONArray arenaStatsList = new JSONArray();
            for (int i = 0 ; i < list.size(); i++) {
              ParseObject pObj = list.get(i);
              JSONObject dataObj = new JSONObject();
              try {
                dataObj.put("BestSeason", pObj.getNumber("BestSeason"));
                dataObj.put("BestSeasonRank", pObj.getNumber("BestSeasonRank"));
                dataObj.put("Conquered", pObj.getNumber("Conquered"));
                dataObj.put("FBIDFromJson", pObj.getString("FBIDFromJson"));
                dataObj.put("FBIdFromParse", pObj.getString("FBIdFromParse"));
                dataObj.put("FBName", pObj.getString("FBName"));
                dataObj.put("Floor", pObj.getNumber("Floor"));
                dataObj.put("Flurry", pObj.getJSONArray("Flurry"));
                dataObj.put("Rank", pObj.getNumber("Rank"));
                dataObj.put("Score", pObj.getNumber("Score"));
                dataObj.put("Season", pObj.getNumber("Season"));
                dataObj.put("TimeFrom", pObj.getNumber("TimeFrom"));
                dataObj.put("TimeTo", pObj.getNumber("TimeTo"));
                arenaStatsList.put(dataObj);
              } catch (JSONException e) {
                Log.d("Rainbowtail", "getArenaStatsWithSeason, Error");
                JSONObject output = new JSONObject();
                try {
                  output.put("success", false);
                  output.put("season", season);
                  output.put("ArenaStatsList", new JSONObject());
                  AndroidNDKHelper.SendMessageWithParameters("getArenaStatsWithSeasonProcessed", output);
                } catch (JSONException e1) {
                  Log.e("Rainbowtail", "", e1);
                }
                return;
              }
            }
            JSONObject output = new JSONObject();
            try {
              output.put("success", true);
              output.put("season", season);
              output.put("ArenaStatsList", arenaStatsList);
              AndroidNDKHelper.SendMessageWithParameters("getArenaStatsWithSeasonProcessed", output);
            } catch (JSONException e1) {
              Log.e("Rainbowtail", "", e1);
            }
          } else {
            // An empty result is reported as a failure in the same way as a query error.
            Log.d("Rainbowtail", "getArenaStatsWithSeason, Error");
            JSONObject output = new JSONObject();
            try {
              output.put("success", false);
              output.put("season", season);
              output.put("ArenaStatsList", new JSONObject());
              AndroidNDKHelper.SendMessageWithParameters("getArenaStatsWithSeasonProcessed", output);
            } catch (JSONException e1) {
              Log.e("Rainbowtail", "", e1);
            }
          }
        } else {
          Log.d("Rainbowtail", "getArenaStatsWithSeason, Error");
          JSONObject output = new JSONObject();
          try {
            output.put("success", false);
            output.put("season", season);
            output.put("ArenaStatsList", new JSONObject());
            AndroidNDKHelper.SendMessageWithParameters("getArenaStatsWithSeasonProcessed", output);
          } catch (JSONException e1) {
              Log.e("Rainbowtail", "", e1);
          }
        }
      }
    });
  }

  /**
   * Runs two chained queries. The first loads the season's top 30 PlayerArena rows that have a
   * FBIdFromParse. The second loads the PlayerStatus rows for those players. Both lists come back
   * together as getGlobalPlayerArenaWithSeasonProcessed.
   */
  public void getGlobalPlayerArenaWithSeason(JSONObject inputJson) {
    try {
      // Both "season" and "callerName" are required. If either is missing, the outer catch only
      // logs "Error 8", and no reply message is sent.
      final int season = inputJson.getInt("season");
      final String callerNameSFinal = inputJson.getString("callerName");
      Log.d("Rainbowtail", "getGlobalPlayerArenaWithSeason, callerNameS = " + callerNameSFinal + "season = " + season);
      ParseQuery<ParseObject> query = ParseQuery.getQuery("PlayerArena");
      query.whereEqualTo("Season", season);
      // Keeps only rows that have a FBIdFromParse, since those ids drive the second query.
      query.whereExists("FBIdFromParse");
      query.addDescendingOrder("Floor");
      query.addDescendingOrder("Score");
      query.addDescendingOrder("createdAt");
      query.setLimit(30);
      query.findInBackground(new FindCallback<ParseObject>() {
        @Override
        public void done(List<ParseObject> list, ParseException ex) {
          Log.d("Rainbowtail", "getGlobalPlayerArenaWithSeason, findInBackground first level in, callerNameSFinal = " + callerNameSFinal + "tempSeason = " + season);
          if (ex == null) {
            if (list != null && !list.isEmpty()) {
              JSONArray playerArenaList = new JSONArray();
              // Collected in ranking order and used only to select PlayerStatus rows by UserID.
              List<String> playerInArenaIds = new ArrayList<String>();
              for (int i = 0 ; i < list.size(); i++) {
                ParseObject pObj = list.get(i);
                JSONObject dataObj = new JSONObject();
                try {
                  dataObj.put("BestSeason", pObj.getNumber("BestSeason"));
                  dataObj.put("BestSeasonRank", pObj.getNumber("BestSeasonRank"));
                  dataObj.put("Conquered", pObj.getNumber("Conquered"));
                  dataObj.put("FBIDFromJson", pObj.getString("FBIDFromJson"));
                  dataObj.put("FBIdFromParse", pObj.getString("FBIdFromParse"));
                  dataObj.put("FBName", pObj.getString("FBName"));
                  dataObj.put("Floor", pObj.getNumber("Floor"));
                  dataObj.put("Flurry", pObj.getJSONArray("Flurry"));
                  dataObj.put("Score", pObj.getNumber("Score"));
                  dataObj.put("Season", pObj.getNumber("Season"));
                  dataObj.put("TimeFrom", pObj.getNumber("TimeFrom"));
                  dataObj.put("TimeTo", pObj.getNumber("TimeTo"));
                  dataObj.put("updatedAt", pObj.getUpdatedAt().getTime() / 1000.0);
                  playerArenaList.put(dataObj);
                  playerInArenaIds.add(pObj.getString("FBIdFromParse"));
                } catch (JSONException e) {
                  Log.d("Rainbowtail", "getGlobalPlayerArenaWithSeason, Error 2");
                  JSONObject output = new JSONObject();
                  try {
                    output.put("success", false);
                    output.put("PlayerArenaList", new JSONObject());
                    output.put("PlayerStatusList", new JSONObject());
                    output.put("callerName", callerNameSFinal);
                    AndroidNDKHelper.SendMessageWithParameters("getGlobalPlayerArenaWithSeasonProcessed", output);
                  } catch (JSONException e1) {
                    Log.e("Rainbowtail", "", e1);
                  }
                  return;
                }
              }
              // Started only from inside the first callback, so it can use the collected ids. It
              // has no ordering, so callers must match PlayerStatusList to PlayerArenaList by
              // UserID rather than by position.
              ParseQuery<ParseObject> query2 = ParseQuery.getQuery("PlayerStatus");
              query2.whereContainedIn("UserID", playerInArenaIds);
              query2.setLimit(30);
              query2.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException ex) {
                  Log.d("Rainbowtail", "getGlobalPlayerArenaWithSeason, findInBackground second level in");
                  if (ex == null) {
                    if (list != null && !list.isEmpty()) {
                      JSONArray playerStatusList = new JSONArray();
                      for (int i = 0 ; i < list.size(); i++) {
                        ParseObject pObj = list.get(i);
                        JSONObject dataObj = new JSONObject();
                        try {
                          // Copies every column except GameStateFile. UserID is copied as a
                          // string, and every other column is read as a JSON array under its own
                          // key.
                          Set<String> arrayKeys = pObj.keySet();
                          for(String key : arrayKeys){
                            if(key.equals("GameStateFile")){
                              //ignore
                              continue;
                            }else if(key.equals("UserID")){
                              dataObj.put("UserID", pObj.getString("UserID"));
                            }else{
                              dataObj.put(key, pObj.getJSONArray(key));
                            }
                          }
                          playerStatusList.put(dataObj);
                        } catch (JSONException e) {
                          Log.d("Rainbowtail", "getGlobalPlayerArenaWithSeason, Error 4");
                          JSONObject output = new JSONObject();
                          try {
                            output.put("success", false);
                            output.put("PlayerArenaList", new JSONObject());
                            output.put("PlayerStatusList", new JSONObject());
                            output.put("callerName", callerNameSFinal);
                            AndroidNDKHelper.SendMessageWithParameters("getGlobalPlayerArenaWithSeasonProcessed", output);
                          } catch (JSONException e1) {
                            Log.e("Rainbowtail", "", e1);
                          }
                          // Returning here skips the success send, so only the failure message
                          // reaches the native side.
                          return;
                        }

                      }
                      Log.d("Rainbowtail", "getGlobalPlayerArenaWithSeason, before SendMessageWithParameters, callerNameSFinal = " + callerNameSFinal + " tempSeason = " + season);
                      JSONObject output = new JSONObject();
                      try {
                        output.put("success", true);
                        output.put("PlayerArenaList", playerArenaList);
                        output.put("PlayerStatusList", playerStatusList);
                        output.put("callerName", callerNameSFinal);
                        AndroidNDKHelper.SendMessageWithParameters("getGlobalPlayerArenaWithSeasonProcessed", output);
                      } catch (JSONException e1) {
                        Log.e("Rainbowtail", "", e1);
                      }
                    } else {
                      // If no status rows are found, the whole reply fails even when arena rows
                      // were found.
                      Log.d("Rainbowtail", "getGlobalPlayerArenaWithSeason, Error 3");
                      JSONObject output = new JSONObject();
                      try {
                        output.put("success", false);
                        output.put("PlayerArenaList", new JSONObject());
                        output.put("PlayerStatusList", new JSONObject());
                        output.put("callerName", callerNameSFinal);
                        AndroidNDKHelper.SendMessageWithParameters("getGlobalPlayerArenaWithSeasonProcessed", output);
                      } catch (JSONException e1) {
                        Log.e("Rainbowtail", "", e1);
                      }
                    }
                  } else {
                    Log.d("Rainbowtail", "getGlobalPlayerArenaWithSeason, Error 6");
                    JSONObject output = new JSONObject();
                    try {
                      output.put("success", false);
                      output.put("PlayerArenaList", new JSONObject());
                      output.put("PlayerStatusList", new JSONObject());
                      output.put("callerName", callerNameSFinal);
                      AndroidNDKHelper.SendMessageWithParameters("getGlobalPlayerArenaWithSeasonProcessed", output);
                    } catch (JSONException e1) {
                      Log.e("Rainbowtail", "", e1);
                    }
                  }
                }
              });
            } else {
              // Reached when the first query returns no rows.
              Log.d("Rainbowtail", "getGlobalPlayerArenaWithSeason, Error 1");
              JSONObject output = new JSONObject();
              try {
                output.put("success", false);
                output.put("PlayerArenaList", new JSONObject());
                output.put("PlayerStatusList", new JSONObject());
                output.put("callerName", callerNameSFinal);
                AndroidNDKHelper.SendMessageWithParameters("getGlobalPlayerArenaWithSeasonProcessed", output);
              } catch (JSONException e1) {
                Log.e("Rainbowtail", "", e1);
              }
            }
          } else {
            // Reached when the first query itself reports an error.
            Log.d("Rainbowtail", "getGlobalPlayerArenaWithSeason, Error 7");
            JSONObject output = new JSONObject();
            try {
              output.put("success", false);
              output.put("PlayerArenaList", new JSONObject());
              output.put("PlayerStatusList", new JSONObject());
              output.put("callerName", callerNameSFinal);
              AndroidNDKHelper.SendMessageWithParameters("getGlobalPlayerArenaWithSeasonProcessed", output);
            } catch (JSONException e1) {
              Log.e("Rainbowtail", "", e1);
            }
          }
        }
      });
    } catch (JSONException e) {
      Log.e("Rainbowtail", "getGlobalPlayerArenaWithSeason, Error 8", e);
    }
  }

  /**
   * The input JSON is not read. The method looks up the current user's best ArenaStats row and
   * reports it as getPreviousBestSeasonRankProcessed, with a BestSeason object and a success flag.
   */
  public void getPreviousBestSeasonRank(JSONObject inputJson) {
    final ParseUser user = ParseUser.getCurrentUser();
    // Guards against having no current user before reading fbId. The same null check gates the
    // query below.
    String fbId = user != null ? (String) user.get("fbId") : null;
    if (user != null && ParseFacebookUtils.isLinked(user)) {
      ParseQuery<ParseObject> query = ParseQuery.getQuery("ArenaStats");
      query.whereEqualTo("FBIdFromParse", fbId);
      // Lowest Rank wins, and the earlier Season breaks ties, with only one row fetched. For
      // example, rows rank 3/season 5, rank 3/season 2 and rank 7/season 1 give the rank 3/season
      // 2 row.
      query.addAscendingOrder("Rank");
      query.addAscendingOrder("Season");
      query.setLimit(1);
      query.findInBackground(new FindCallback<ParseObject>() {
        @Override
        public void done(List<ParseObject> list, ParseException ex) {
          Log.d("Rainbowtail", "getPreviousBestSeasonRank, findInBackground in");
          if (ex == null) {
            // No ArenaStats history for this player is reported as a failure with an empty
            // BestSeason object.
            if (list == null || list.isEmpty()) {
              Log.d("Rainbowtail", "getPreviousBestSeasonRank, Error");
              JSONObject output = new JSONObject();
              try {
                output.put("success", false);
                output.put("BestSeason", new JSONObject());
                AndroidNDKHelper.SendMessageWithParameters("getPreviousBestSeasonRankProcessed", output);
              } catch (JSONException e) {
                  Log.e("Rainbowtail", "", e);
              }
            } else {
              ParseObject pObj = list.get(0);
              JSONObject BestSeasonObj = new JSONObject();
              try {
                BestSeasonObj.put("BestSeason", pObj.getNumber("BestSeason"));
                BestSeasonObj.put("BestSeasonRank", pObj.getNumber("BestSeasonRank"));
                BestSeasonObj.put("Conquered", pObj.getNumber("Conquered"));
                BestSeasonObj.put("FBIDFromJson", pObj.getString("FBIDFromJson"));
                BestSeasonObj.put("FBIdFromParse", pObj.getString("FBIdFromParse"));
                BestSeasonObj.put("FBName", pObj.getString("FBName"));
                BestSeasonObj.put("Floor", pObj.getNumber("Floor"));
                BestSeasonObj.put("Flurry", pObj.getJSONArray("Flurry"));
                BestSeasonObj.put("Rank", pObj.getNumber("Rank"));
                BestSeasonObj.put("Score", pObj.getNumber("Score"));
                BestSeasonObj.put("Season", pObj.getNumber("Season"));
                BestSeasonObj.put("TimeFrom", pObj.getNumber("TimeFrom"));
                BestSeasonObj.put("TimeTo", pObj.getNumber("TimeTo"));
              } catch (JSONException e2) {
                Log.d("Rainbowtail", "getPreviousBestSeasonRank, Error");
                JSONObject output = new JSONObject();
                try {
                  output.put("success", false);
                  output.put("BestSeason", new JSONObject());
                  AndroidNDKHelper.SendMessageWithParameters("getPreviousBestSeasonRankProcessed", output);
                } catch (JSONException e3) {
                  Log.e("Rainbowtail", "", e3);
                }
                return;
              }
              JSONObject output = new JSONObject();
              try {
                Log.d("Rainbowtail", "getPreviousBestSeasonRank, getPreviousBestSeasonRankProcessed go");
                output.put("success", true);
                output.put("BestSeason", BestSeasonObj);
                AndroidNDKHelper.SendMessageWithParameters("getPreviousBestSeasonRankProcessed", output);
              } catch (JSONException e4) {
                Log.e("Rainbowtail", "", e4);
              }
            }
          } else {
            Log.d("Rainbowtail", "getPreviousBestSeasonRank, Error");
            JSONObject output = new JSONObject();
            try {
              output.put("success", false);
              output.put("BestSeason", new JSONObject());
              AndroidNDKHelper.SendMessageWithParameters("getPreviousBestSeasonRankProcessed", output);
            } catch (JSONException e1) {
              Log.e("Rainbowtail", "", e1);
            }
          }
        }
      });
    } else {
      // A missing current user, or one not linked to Facebook, gets the same failure payload
      // without any query being run.
      Log.d("Rainbowtail", "getPreviousBestSeasonRank, Error");
      JSONObject output = new JSONObject();
      try {
        output.put("success", false);
        output.put("BestSeason", new JSONObject());
        AndroidNDKHelper.SendMessageWithParameters("getPreviousBestSeasonRankProcessed", output);
      } catch (JSONException e2) {
        Log.e("Rainbowtail", "", e2);
      }
    }
  }
}
