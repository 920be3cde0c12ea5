package com._1c.installer.cli.app;

import javax.annotation.Nullable;

/**
 * The default installer error listener implementation, just terminates current application.
 */
public class InstallerErrorListener implements IInstallerErrorListener {

    @Override
    public void onInstallerError(@Nullable Integer exitCode) {
        // execute application termination in a separate thread
        final int code = exitCode != null ? exitCode : ExitCode.PROGRAM_FAILED.getCode();
        // System.exit blocks until shutdown hooks finish, so it is called from a new thread to
        // avoid deadlocking a caller that such a hook may wait on.
        new Thread(() -> System.exit(code)).start();
    }
}
