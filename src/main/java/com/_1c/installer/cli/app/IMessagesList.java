package com._1c.installer.cli.app;

import com._1c.chassis.gears.env.Architecture;
import com._1c.chassis.gears.versions.SemanticVersion;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * Flat list of messages of application.
 */
@Localizable
public interface IMessagesList {

    /**
     * Messages.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    /**
     * Uncaught exception in thread "{0}".
     *
     * @param t thread thread.
     * @return message.
     */
    @DefaultString("Uncaught exception in thread \"{0}\".")
    String uncaughtException(Thread t);

    /**
     * Unknown command "{0}".
     *
     * @param command unknown command.
     * @return message.
     */
    @DefaultString("Unknown command \"{0}\".")
    String unknownCommand(String command);

    /**
     * Cannot create session.
     *
     * @return message.
     */
    @DefaultString("Cannot create session.")
    String cannotCreateSession();

    /**
     * Cannot execute command.
     *
     * @return message.
     */
    @DefaultString("Cannot execute command.")
    String cannotExecuteCommand();

    /**
     * Invalid command syntax, type "{1} --help". Details: {0}
     *
     * @param detailedMessage technical details.
     * @param command         command.
     * @return message.
     */
    @DefaultString("Invalid command syntax, type \"{1} --help\". Details: {0}")
    String badCommand(String detailedMessage, String command);

    /**
     * Path is not correct: {0}.
     *
     * @param path path.
     * @return message.
     */
    @DefaultString("Path is not correct: {0}.")
    String incorrectPath(String path);

    /**
     * Command is not specified.
     *
     * @return message.
     */
    @DefaultString("Command is not specified.")
    String notSpecifyCommand();

    /**
     * 1C:Enterprise Installer {0}.\n{1}
     *
     * @param version current version,
     * @param helpMessage      help message.
     * @return message.
     */
    @DefaultString("1C:Enterprise Installer {0}.\n{1}")
    String versionHelp(SemanticVersion version, String helpMessage);

    /**
     * Exit is impossible right now please wait until the completion.
     *
     * @return message.
     */
    @DefaultString("Exit is impossible right now please wait until the completion.")
    String exitImpossibleText();

    /**
     * Cannot start 1C:Enterprise Installer.
     *
     * @return message.
     */
    @DefaultString("Cannot start 1C:Enterprise Installer.")
    String cannotStartInstaller();

    /**
     * Restarted 1C:Enterprise Installer version {0}. The newer version {1} is available. Restart
     * will be fullfiled.
     *
     * @param currentVersion a version of 1C:Enterprise Installer which had been started
     * @param newerVersion   a newer version of 1C:Enterprise Installer which had been installed
     * @return message
     */
    @DefaultString("Restarted 1C:Enterprise Installer version {0}. The newer version {1} is available. "
            + "Restart will be fullfiled.")
    String restartedRestartIsNecessary(SemanticVersion currentVersion,
            SemanticVersion newerVersion);

    /**
     * Started 1C:Enterprise Installer version {0}. The newer version {1} is available. Restart will
     * be fullfiled.
     *
     * @param currentVersion a version of 1C:Enterprise Installer which is starting
     * @param newerVersion   a newer version of 1C:Enterprise Installer which had been installed
     * @return message
     */
    @DefaultString("Started 1C:Enterprise Installer version {0}. The newer version {1} is available. "
            + "Restart will be fullfiled.")
    String startedRestartIsNecessary(SemanticVersion currentVersion,
            SemanticVersion newerVersion);

    /**
     * 1C:Enterprise Installer version {0} restarted.
     *
     * @param currentVersion a version of 1C:Enterprise Installer which had been started
     * @return message
     */
    @DefaultString("1C:Enterprise Installer version {0} restarted.")
    String restartedRestartIsNotNecessary(SemanticVersion currentVersion);

    /**
     * 1C:Enterprise Installer version {0} started.
     *
     * @param currentVersion a version of 1C:Enterprise Installer which is starting
     * @return message
     */
    @DefaultString("1C:Enterprise Installer version {0} started.")
    String startedRestartIsNotNecessary(SemanticVersion currentVersion);

    /**
     * Architecture for 1C:Enterprise Installer is not specified.
     *
     * @return message.
     */
    @DefaultString("Architecture for 1C:Enterprise Installer is not specified.")
    String archNotSpecified();

    /**
     * Specified architecture for 1C:Enterprise Installer is not supported, {0}.
     *
     * @return message.
     */
    @DefaultString("Specified architecture for 1C:Enterprise Installer is not supported, {0}.")
    String incorrectArch(String arch);

    /**
     * 1C:Enterprise Installer is for architecture {0} but JVM architecture is {1}.
     *
     * @param installerArch installer architecture
     * @param jvmArch       JVM architecture
     * @return message
     */
    @DefaultString("1C:Enterprise Installer is for architecture {0} but JVM architecture is {1}.")
    String inconsistentArch(Architecture installerArch, Architecture jvmArch);
}
