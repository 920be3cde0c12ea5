package com._1c.installer.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Makes distro folders for the tests.
 */
public final class TestDistro {

    /**
     * A signed distro of two products: {@code demo} (default; core is default and mandatory and
     * requires lib; extra is optional; a default user and links) and {@code tools}.
     */
    public static final String EXAMPLE = String.join("\n",
            "title: Test distro",
            "arch: x86_64",
            "signed: true",
            "products:",
            "  - id: demo",
            "    version: 1.2.0",
            "    name: Demo",
            "    vendor: Example Ltd",
            "    copyright: 2020-2024",
            "    default: true",
            "    installer-version: 1.0.0",
            "    signed: true",
            "    user: {policy: create-or-update, name: demo, password: secret, description: Demo user, group: demo}",
            "    links:",
            "      - {type: web, name: Home page, url: https://example.org}",
            "      - {type: document, name: Readme, path: readme.txt}",
            "    components:",
            "      - {id: demo-core, version: 1.2.0, name: Core, default: true, mandatory: true, requires: [demo-lib],"
                    + " signed: true, links: [{type: application, name: Run, path: bin/run.sh, args: [--fast]}]}",
            "      - {id: demo-lib, version: 1.2.0, name: Library, signed: true}",
            "      - {id: demo-extra, version: 1.2.0, name: Extras, signed: true}",
            "  - id: tools",
            "    version: 2.0.1",
            "    name: Tools",
            "    vendor: Example Ltd",
            "    copyright: 2024",
            "    installer-version: 1.0.0",
            "    signed: true",
            "    components:",
            "      - {id: tools-cli, version: 2.0.1, name: Tools CLI, default: true, signed: true}",
            "");

    private TestDistro() {
    }

    /**
     * Writes {@link #EXAMPLE} and its files into the folder.
     */
    public static Path example(Path dir) throws IOException {
        // The file paths follow the ids in EXAMPLE. Readme.txt and bin/run.sh are also the paths
        // its links name.
        return write(dir, EXAMPLE, "products/demo/readme.txt", "components/demo-core/bin/run.sh",
                "components/demo-lib/lib.txt", "components/demo-extra/extra.txt", "components/tools-cli/tools.txt");
    }

    /**
     * Writes the distro.yml text and the given files (each holding its own name) into the folder.
     */
    public static Path write(Path dir, String distroYml, String... files) throws IOException {
        // An existing folder is accepted, so writing again into the same folder replaces
        // distro.yml.
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("distro.yml"), distroYml);
        for (String file : files) {
            Path path = dir.resolve(file);
            // Parents are created for each file, so a nested name such as bin/run.sh needs no
            // folder beforehand.
            Files.createDirectories(path.getParent());
            // Each file holds its own relative path as text, so a copy can be matched to its
            // source.
            Files.writeString(path, file);
        }
        return dir;
    }
}
