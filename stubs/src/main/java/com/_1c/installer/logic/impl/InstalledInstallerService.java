package com._1c.installer.logic.impl;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.app.params.InstallerEnv;
import com._1c.installer.logic.installer.IInstalledInstallerService;
import com._1c.installer.logic.installer.InstalledInstallerInfo;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Stand-in: reads the installed installer from the inventory, {@code ${dataHome}/inventory.yml},
 * whose top-level {@code installer} mapping holds its {@code version} and the {@code path} of its
 * jar (a relative path is taken from the data home). No file or no such key means none.
 */
public class InstalledInstallerService implements IInstalledInstallerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstalledInstallerService.class);

    private static final String INVENTORY_FILE = "inventory.yml";
    private static final String INSTALLER_KEY = "installer";
    private static final String VERSION_KEY = "version";
    private static final String PATH_KEY = "path";

    @Override
    public Optional<InstalledInstallerInfo> getInstallerInfo() {
        final Path dataHome = InstallerEnv.getDataHome();
        final Path inventory = dataHome.resolve(INVENTORY_FILE);
        if (!Files.isRegularFile(inventory)) {
            return Optional.empty();
        }
        final Object document;
        try (Reader reader = Files.newBufferedReader(inventory, StandardCharsets.UTF_8)) {
            document = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Cannot read the installed installer from {}", inventory, e);
            return Optional.empty();
        }
        if (!(document instanceof Map)) {
            return Optional.empty();
        }
        final Object installer = ((Map<?, ?>) document).get(INSTALLER_KEY);
        if (!(installer instanceof Map)) {
            return Optional.empty();
        }
        final Object version = ((Map<?, ?>) installer).get(VERSION_KEY);
        final Object path = ((Map<?, ?>) installer).get(PATH_KEY);
        if (version == null || path == null) {
            LOGGER.warn("The installer in {} has no {} or {}", inventory, VERSION_KEY, PATH_KEY);
            return Optional.empty();
        }
        try {
            return Optional.of(new InstalledInstallerInfo(SemanticVersion.valueOf(version.toString()),
                    dataHome.resolve(path.toString()).toAbsolutePath().normalize()));
        } catch (RuntimeException e) {
            LOGGER.warn("Invalid installer in {}", inventory, e);
            return Optional.empty();
        }
    }
}
