package com._1c.installer.logic.impl;

import com._1c.installer.logic.distro.IDistroPathValidator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in: a distro folder must exist, be a folder and be readable; a folder without
 * {@code distro.yml} passes (the session reports that it holds no distro).
 */
public class DistroPathValidator implements IDistroPathValidator {

    @Override
    public void validateSourceDirectory(Path path) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        if (!Files.exists(path)) {
            throw new FileNotFoundException("The distro directory does not exist: " + path);
        }
        if (!Files.isDirectory(path)) {
            throw new IOException("The distro path is not a directory: " + path);
        }
        if (!Files.isReadable(path)) {
            throw new IOException("The distro directory cannot be read: " + path);
        }
    }
}
