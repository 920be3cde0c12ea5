package com._1c.installer.cli.app;

import javax.annotation.Nullable;

/**
 * Error listener of installer.
 */
public interface IInstallerErrorListener {

    /**
     * The method is called on an installer error.
     *
     * @param exitCode a non {@code null} value <b>strong</b> indicates that a valid exit code is
     *                 necessary. A {@code null} value indicates that exit code is not necessary.
     */
    void onInstallerError(@Nullable Integer exitCode);
}
