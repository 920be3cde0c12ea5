package com._1c.installer.app.restart;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Stand-in: hands the work over to a newer installed installer.
 */
public interface IAppRestarter {

    /**
     * Whether a newer installer is installed and should take over.
     */
    boolean haveToRestart();

    /**
     * Runs the newer installed installer with the same launch time and arguments.
     *
     * @param source         the distro folder of this launch, or {@code null}
     * @param launchDateTime the launch time the new process keeps
     * @param args           the arguments of this launch
     * @param waitAndExit    {@code true}: wait for the new process and end this one with its exit
     *                       code; {@code false}: start it and return
     * @throws IllegalStateException if no newer installer can be run
     * @throws IOException           if the new process cannot be started
     * @throws InterruptedException  if waiting for it is interrupted
     */
    void restart(@Nullable Path source, LocalDateTime launchDateTime, List<String> args, boolean waitAndExit)
            throws IOException, InterruptedException;
}
