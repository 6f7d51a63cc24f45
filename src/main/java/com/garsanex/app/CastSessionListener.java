/*
 * Relays Cast framework session events to the player activity: each SessionManagerListener
 * callback casts the generic Session to CastSession and forwards it to a matching public method.
 * Start and resume store the session on the activity and refresh its options menu, and a start
 * also calls syncPlayerState. An end clears the activity's session only if it is the one currently
 * held. Start failures, resume failures and suspensions are only logged, while starting, ending
 * and resuming do nothing.
 */
package com.garsanex.app;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Implemented with the raw type, so callbacks receive Session and the casts depend on CastSession
 * objects being delivered; any other Session type would throw ClassCastException.
 */
public class CastSessionListener implements SessionManagerListener {

	private final ActivityVlcPlayer activity;

	CastSessionListener(ActivityVlcPlayer acty) {
		activity = acty;
	}

	@Override
	public void onSessionEnded(Session session, int error) {
		sessionEnded((CastSession) session, error);
	}

	@Override
	public void onSessionResumed(Session session, boolean wasSuspended) {
		sessionResumed((CastSession) session, wasSuspended);
	}

	@Override
	public void onSessionResumeFailed(Session session, int error) {
		sessionResumeFailed((CastSession) session, error);
	}

	@Override
	public void onSessionStarted(Session session, String sessionId) {
		sessionStarted((CastSession) session, sessionId);
	}

	@Override
	public void onSessionStartFailed(Session session, int error) {
		sessionStartFailed((CastSession) session, error);
	}

	@Override
	public void onSessionStarting(Session session) {
		sessionStarting((CastSession) session);
	}

	@Override
	public void onSessionEnding(Session session) {
		sessionEnding((CastSession) session);
	}

	@Override
	public void onSessionResuming(Session session, String sessionId) {
		sessionResuming((CastSession) session, sessionId);
	}

	@Override
	public void onSessionSuspended(Session session, int reason) {
		sessionSuspended((CastSession) session, reason);
	}

	public void sessionEnded(CastSession session, int error) {
		AppUtils.writeLog("sessManager: session ended");
		// Compared by reference, so an end event for a session other than the stored one leaves
		// the activity's session untouched; the menu is refreshed either way.
		if (session == activity.castSession) {
			activity.setCastSession(null);
		}
		activity.invalidateOptionsMenu();
	}

	public void sessionResumed(CastSession session, boolean wasSuspended) {
		AppUtils.writeLog("sessManager: session resumed");
		// Resume replaces the stored session unconditionally, unlike the identity check on end.
		activity.setCastSession(session);
		activity.invalidateOptionsMenu();
	}

	public void sessionResuming(CastSession session, String sessionId) {
	}

	public void sessionResumeFailed(CastSession session, int error) {
		AppUtils.writeLog("sessManager: session resume failed " + error);
	}

	public void sessionStartFailed(CastSession sess, int error) {
		// The raw error code is translated through castContext before logging, so castContext must
		// already be set on the activity when a start fails.
		AppUtils.writeLog("cast failed: code: " + activity.castContext.getCastReasonCodeForCastStatusCode(error));
	}

	public void sessionStarted(CastSession session, String sessionId) {
		AppUtils.writeLog("sessManager: session started");
		// setCastSession runs first, so syncPlayerState is called with the new session already
		// stored on the activity.
		activity.setCastSession(session);
		activity.syncPlayerState();
		activity.invalidateOptionsMenu();
	}

	public void sessionStarting(CastSession session) {
	}

	public void sessionEnding(CastSession session) {
	}

	public void sessionSuspended(CastSession session, int error) {
		AppUtils.writeLog("sessManager: session suspended " + error);
	}

}
