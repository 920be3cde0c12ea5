package com._1c.installer.logic.session;

import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.InstallationActionRequest;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

/**
 * Stand-in: opens and closes the installation session and runs installations in it.
 */
public interface IInstallationManager {

    /**
     * Reads the distro at {@code source} (if any) and the inventory, then calls back.
     *
     * @param source the distro folder, {@code null} for none
     */
    void openSession(@Nullable Path source, ISessionCallback callback);

    /**
     * @throws IllegalStateException if no session is opened
     */
    IInstallationSession currentSession();

    Optional<IInstallationSession> currentSessionIfOpened();

    Future<Void> closeSession();

    Future<Void> closeFailedSession(Throwable cause);

    /**
     * Starts the requested installation and returns at once; the listener hears how it goes.
     */
    void startInstallation(InstallationActionRequest request, IInstallationListener listener);

    /**
     * Asks the running installation to stop before its next product.
     */
    void cancelInstallation(IInstallationListener listener);
}
