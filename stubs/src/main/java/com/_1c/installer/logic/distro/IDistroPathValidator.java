package com._1c.installer.logic.distro;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Stand-in: checks a distro folder given by the user before a session is opened.
 */
public interface IDistroPathValidator {

    /**
     * Checks that the path is an existing, readable folder; whether it holds a distro is not
     * checked here.
     *
     * @throws IOException with a message for the user if it is not
     */
    void validateSourceDirectory(Path path) throws IOException;
}
