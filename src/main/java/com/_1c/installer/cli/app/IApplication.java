package com._1c.installer.cli.app;

/**
 * Installer application.
 */
interface IApplication {

    /**
     * Exit the application.
     */
    void exit();
}
