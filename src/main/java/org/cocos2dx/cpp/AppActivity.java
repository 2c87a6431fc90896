/*
 * The game's activity. onCreate creates the Facebook callback manager and then sets up every
 * helper once, with ParseHelper last. onActivityResult passes each result to Facebook, to Parse's
 * Facebook login and to the billing helper, so whichever one started the flow can finish it.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.parse.ParseFacebookUtils;
import com.renbetra.rainbowtail.helper.BillingHelper;
import com.renbetra.rainbowtail.helper.FacebookHelper;
import com.renbetra.rainbowtail.helper.MiscHelper;
import com.renbetra.rainbowtail.helper.NDKReceiver;
import com.renbetra.rainbowtail.helper.ParseHelper;
import com.renbetra.rainbowtail.helper.ReachabilityHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	private CallbackManager callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the helpers are set up, so they can fetch it through getCallbackManager.
		callbackManager = CallbackManager.Factory.create();

		NDKReceiver.init(this);
		MiscHelper.init(this);
		ReachabilityHelper.init(this);
		FacebookHelper.init(this);
		BillingHelper.init(this);
		ParseHelper.init(this);
	}

	public CallbackManager getCallbackManager() {
		return callbackManager;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
		ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
		// handleActivityResult ignores results that are not its pending purchase, so every result
		// can be passed to it.
		BillingHelper.getInstance().getIabHelper().handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Billing is torn down before the activity itself is destroyed.
		BillingHelper.getInstance().destroy();
		super.onDestroy();
	}
}
