package com._1c.installer.logic.impl;

import com._1c.installer.app.params.InstallerEnv;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.logic.session.IInstallationSession;
import com._1c.installer.logic.session.ISessionCallback;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in: the installation manager. A session reads the distro ({@code distro.yml}) and the
 * inventory ({@code ${dataHome}/inventory.yml}); installations run on the installer logic pool
 * and tell their listener, in order, through the notifier pool.
 */
public class InstallationManager implements IInstallationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstallationManager.class);

    private final ExecutorService logicExecutor;
    private final Executor notifier;
    private final IInstallerInfoService installerInfo;

    private final Object lock = new Object();
    /** Guarded by lock. */
    private InstallationSession session;
    /** Guarded by lock: the last run of the session. */
    private InstallationRun run;

    @Inject
    public InstallationManager(@Named("InstallerLogic") ExecutorService logicExecutor,
            @Named("InstallerLogicNotifier") Executor notifierExecutor, IInstallerInfoService installerInfo) {
        this.logicExecutor = logicExecutor;
        this.notifier = MoreExecutors.newSequentialExecutor(notifierExecutor);
        this.installerInfo = installerInfo;
    }

    @Override
    public void openSession(@Nullable Path source, ISessionCallback callback) {
        Preconditions.checkArgument(callback != null, "callback must not be null");
        logicExecutor.execute(() -> {
            InstallationSession opened;
            try {
                LoadedDistro distro = DistroReader.read(source);
                Inventory inventory = Inventory.load(InstallerEnv.getDataHome());
                opened = new InstallationSession(distro, inventory, installerInfo);
            } catch (IOException | RuntimeException e) {
                LOGGER.debug("Cannot open a session for {}", source, e);
                callback.onSessionFailure(e);
                return;
            }
            synchronized (lock) {
                if (session != null) {
                    opened = null;
                } else {
                    session = opened;
                    run = null;
                }
            }
            if (opened == null) {
                callback.onSessionFailure(new IllegalStateException("A session is already opened"));
            } else {
                LOGGER.info("Session opened, distro {}", source);
                callback.onSessionStarted(opened);
            }
        });
    }

    @Override
    public IInstallationSession currentSession() {
        synchronized (lock) {
            Preconditions.checkState(session != null, "No session is opened");
            return session;
        }
    }

    @Override
    public Optional<IInstallationSession> currentSessionIfOpened() {
        synchronized (lock) {
            return Optional.ofNullable(session);
        }
    }

    @Override
    public Future<Void> closeSession() {
        forgetSession();
        LOGGER.info("Session closed");
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public Future<Void> closeFailedSession(Throwable cause) {
        forgetSession();
        LOGGER.info("Session closed after a failure", cause);
        return CompletableFuture.completedFuture(null);
    }

    private void forgetSession() {
        synchronized (lock) {
            session = null;
            run = null;
        }
    }

    @Override
    public void startInstallation(InstallationActionRequest request, IInstallationListener listener) {
        Preconditions.checkArgument(request != null, "request must not be null");
        Preconditions.checkArgument(listener != null, "listener must not be null");
        InstallationRun newRun;
        synchronized (lock) {
            Preconditions.checkState(session != null, "No session is opened");
            Preconditions.checkState(run == null || run.isFinished(), "An installation is already running");
            newRun = new InstallationRun(session, request, listener, this::tell);
            run = newRun;
        }
        logicExecutor.execute(newRun);
    }

    @Override
    public void cancelInstallation(IInstallationListener listener) {
        Preconditions.checkArgument(listener != null, "listener must not be null");
        InstallationRun current;
        synchronized (lock) {
            current = run;
        }
        if (current == null) {
            tell(listener::onNoCancellation);
        } else {
            current.requestCancellation(listener);
        }
    }

    /**
     * Delivers a listener call after the ones before it; a failing listener is logged, and a
     * notifier that is shut down makes the call on this thread.
     */
    private void tell(Runnable call) {
        Runnable guarded = () -> {
            try {
                call.run();
            } catch (RuntimeException e) {
                LOGGER.warn("An installation listener failed", e);
            }
        };
        try {
            notifier.execute(guarded);
        } catch (RejectedExecutionException e) {
            guarded.run();
        }
    }
}
