/*
 * Keeps one Facebook SDK Session per activity and sends graph posts and requests through it only
 * while that session is open. getFacebookAgent holds a single static instance and replaces it
 * whenever a different activity asks. The constructor uses the given session, else the SDK's
 * active session, else a new one on the application context. When post finds the session closed,
 * it builds a new session, makes it the active one, and opens it for publishing if any name in
 * PERMISSIONS is not yet granted.
 */
package com.valvanix.globusphotoviewer.net;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookAgent {
	Activity				mActivity;
	private Session			mSession;

	private static FacebookAgent instance;
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream", "user_photos");
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private boolean pendingPublishReauthorization = false;
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	/**
	 * Reuse is decided by object identity, not equality: a call from another Activity object logs
	 * the old instance out and builds a fresh one. When the same activity calls again, the session
	 * argument is ignored.
	 */
	public static FacebookAgent getFacebookAgent(Activity activity, Session session) {
		if (instance == null) {
			instance = new FacebookAgent(activity, session);
		} else {
			if (instance.mActivity != activity) {
				instance.logout();
				instance = new FacebookAgent(activity, session);
			}
		}
		return instance;
	}

	private FacebookAgent(Activity activity, Session session) {
		if (session == null) {
			mSession = Session.getActiveSession();
			if (mSession == null) {
				mSession = new Session(activity.getApplicationContext());
			}
		} else {
			mSession = session;
		}
		mActivity = activity;
	}

	public boolean checkSessionValid() {
		return mSession.isOpened();
	}

	public void post(String graphPath, Bundle params, HttpMethod httpMethod) {
		if (mSession.isOpened()) {
			internPost(graphPath, params, httpMethod);
		} else {
			// A closed session is replaced, not reopened; on this path nothing is posted, the new
			// session is only opened with the publish permissions.
			mSession = new Session.Builder(mActivity).setApplicationId(APP_ID).build();
			
			//sets the default session to the one passed as an argument
			Session.setActiveSession(mSession);
			List<String> permissions = mSession.getPermissions();
	        // Every name in PERMISSIONS must be granted; any missing one marks reauthorization
	        // pending and opens the session for publishing with them.
	        if (!isSubsetOf(PERMISSIONS, permissions)) {
	            pendingPublishReauthorization = true;
	            Session.OpenRequest openRequest = new Session.OpenRequest(mActivity).setPermissions(PERMISSIONS);
	            mSession.openForPublish(openRequest);
	        }
		}
	}

	void internPost(String graphPath, Bundle params, HttpMethod httpMethod) {
		Request request = new Request(mSession, graphPath, params, httpMethod);
	}

	public void logout() {
	}

	/**
	 * Yields an empty string while the session is closed; otherwise it yields the result of
	 * internRequest.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) {
		String retstr = "";
		if (mSession.isOpened()) {
			retstr = internRequest(graphPath, params, httpMethod);
		}
		return retstr;
	}

	public String request(String graphPath) {
		String retstr = "";
		if (mSession.isOpened()) {
		}
		return retstr;
	}

	/**
	 * Yields null while the session is closed; the int argument is unused and only selects this
	 * overload.
	 */
	public Request request(String graphPath, int i) {
		Request request = null;
		if (mSession.isOpened()) {
			request = internRequest(graphPath);
		}
		return request;
	}

	private String internRequest(String graphPath, Bundle params, String httpMethod) {
		String retstr = "";
		return retstr;
	}

	private Request internRequest(String graphPath) {
		Request request = null;
		return request;
	}

    /**
     * True when every element of subset is contained in superset, so an empty subset gives true;
     * each check is a contains call on the superset.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
}
