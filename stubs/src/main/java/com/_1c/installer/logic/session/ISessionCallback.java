package com._1c.installer.logic.session;

/**
 * Stand-in: told whether a session could be opened.
 */
public interface ISessionCallback {

    void onSessionStarted(IInstallationSession session);

    void onSessionFailure(Throwable error);
}
