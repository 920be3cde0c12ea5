package com._1c.installer.logic.impl;

import com._1c.installer.logic.session.host.IUserService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in: the OS users of the host, read from {@code /etc/passwd}; nothing is ever changed.
 */
final class UserService implements IUserService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserService.class);
    private static final Path PASSWD = Paths.get("/etc/passwd");

    @Override
    public boolean isUserExists(String name) {
        if (name == null || name.isEmpty() || !Files.isReadable(PASSWD)) {
            return false;
        }
        try {
            return Files.readAllLines(PASSWD, StandardCharsets.UTF_8).stream()
                    .anyMatch(line -> line.startsWith(name + ":"));
        } catch (IOException e) {
            LOGGER.debug("Cannot read {}", PASSWD, e);
            return false;
        }
    }
}
