/*
 * Stand-in for the Facebook SDK 3 Session (the SDK signs in through Facebook's login screens, which
 * can't be had here): a plain sign-in that opens at once and grants the permissions asked for. The
 * session keeps the application context, under which the in-process Graph API (GraphServer) keeps
 * its data.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	private static volatile Session activeSession;

	final Context applicationContext;
	private volatile SessionState state;
	private final List<String> permissions = new ArrayList<String>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public Session(Context currentContext) {
		applicationContext = currentContext.getApplicationContext();
		state = SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Opens a new active session at once (there is no login screen) and, as the SDK does, calls
	 * the callback on the main thread afterwards, here once with OPENED.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session(activity);
		session.state = SessionState.OPENED;
		setActiveSession(session);
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.call(session, session.state, null);
				}
			});
		}
		return session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public SessionState getState() {
		return state;
	}

	public List<String> getPermissions() {
		synchronized (permissions) {
			return Collections.unmodifiableList(new ArrayList<String>(permissions));
		}
	}

	/**
	 * Grants the asked permissions at once to an open session; the state stays OPENED.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		if (isOpened()) {
			synchronized (permissions) {
				for (String permission : newPermissionsRequest.permissions) {
					if (!permissions.contains(permission)) {
						permissions.add(permission);
					}
				}
			}
		}
	}

	/**
	 * Opens the session at once (there is no login screen) with the asked permissions granted.
	 */
	public void openForPublish(OpenRequest openRequest) {
		synchronized (permissions) {
			permissions.addAll(openRequest.permissions);
		}
		state = SessionState.OPENED;
	}

	/**
	 * No login screen is ever started, so no result belongs to the session.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		synchronized (permissions) {
			permissions.clear();
		}
	}

	public static final class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public static final class OpenRequest {
		List<String> permissions = Collections.emptyList();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	/**
	 * The application id names the app at Facebook; the in-process Graph API keeps its data per
	 * app already, so it is not kept.
	 */
	public static final class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(context);
		}
	}
}
