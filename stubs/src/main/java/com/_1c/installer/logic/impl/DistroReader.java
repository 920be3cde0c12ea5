package com._1c.installer.logic.impl;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.distro.DistroSignatureStatus;
import com._1c.installer.model.distro.link.DistroApplicationLinkInfo;
import com._1c.installer.model.distro.link.DistroDocumentLinkInfo;
import com._1c.installer.model.distro.link.DistroLinkInfo;
import com._1c.installer.model.distro.link.DistroWebLinkInfo;
import com._1c.installer.model.distro.product.DefaultUserPolicy;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.model.distro.product.IDefaultProductUserInfo;
import com._1c.installer.model.distro.product.LinuxDefaultProductUserInfo;
import com._1c.installer.sign.FileSignatureStatus;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.ProductKey;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Stand-in helper: reads a distro folder, described by the {@code distro.yml} at its top.
 */
final class DistroReader {

    static final String DISTRO_FILE = "distro.yml";

    private static final SemanticVersion NO_MINIMUM = SemanticVersion.valueOf("0.0.0");

    private final Path root;
    private final Path file;
    private final YamlValues values;
    private final IdentityHashMap<DistroLinkInfo, LoadedDistro.LinkOwner> linkOwners = new IdentityHashMap<>();

    private DistroReader(Path root) {
        this.root = root;
        this.file = root.resolve(DISTRO_FILE);
        this.values = new YamlValues("distro file " + file);
    }

    /**
     * Reads the distro at {@code source}; no source, or a folder without {@code distro.yml}, is no distro.
     *
     * @throws IOException if {@code distro.yml} cannot be read or is not a valid description
     */
    static LoadedDistro read(@Nullable Path source) throws IOException {
        if (source == null || !Files.isRegularFile(source.resolve(DISTRO_FILE))) {
            return LoadedDistro.none();
        }
        return new DistroReader(source.toAbsolutePath().normalize()).read();
    }

    private LoadedDistro read() throws IOException {
        Object document;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            document = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (YAMLException e) {
            throw new IOException("Cannot read distro file " + file + ": " + e.getMessage(), e);
        }
        Map<String, Object> top = values.map(document, "");
        String title = values.optString(top, "title", "title");
        if (title == null || title.isEmpty()) {
            title = root.getFileName() == null ? root.toString() : root.getFileName().toString();
        }
        String archText = values.string(top, "arch", "arch");
        Architecture arch = Architecture.fromString(archText)
                .orElseThrow(() -> values.error("arch", "must be x86 or x86_64, not " + archText));
        DistroInfo info = new DistroInfo(title, arch,
                new DistroSignatureStatus(values.bool(top, "signed", "signed"), file.toString()));

        List<DistroProductInfo> products = new ArrayList<>();
        Set<ProductKey> defaults = new HashSet<>();
        Map<ProductKey, Long> minMemory = new HashMap<>();
        List<Object> items = values.list(top.get("products"), "products");
        for (int i = 0; i < items.size(); i++) {
            String where = "products[" + i + "]";
            Map<String, Object> item = values.map(items.get(i), where);
            DistroProductInfo product = readProduct(item, where, arch);
            ProductKey key = product.getProductKey();
            if (products.stream().anyMatch(p -> p.getProductKey().equals(key))) {
                throw values.error(where, "product " + key + " is declared twice");
            }
            products.add(product);
            if (values.bool(item, "default", where)) {
                defaults.add(key);
            }
            minMemory.put(key, values.number(item, "min-memory-mb", where, 0));
        }
        return new LoadedDistro(root, info, products, defaults, minMemory, linkOwners);
    }

    private DistroProductInfo readProduct(Map<String, Object> item, String where, Architecture arch)
            throws IOException {
        String id = values.string(item, "id", where);
        where = where + " (" + id + ")";
        ProductKey key = new ProductKey(id, values.version(item, "version", where, null), arch);
        String name = orDefault(values.optString(item, "name", where), id);
        String vendor = values.string(item, "vendor", where);
        CopyrightPeriod copyright = values.copyright(item, "copyright", where);
        SemanticVersion installerVersion = values.version(item, "installer-version", where, NO_MINIMUM);
        FileSignatureStatus status = new FileSignatureStatus(values.bool(item, "signed", where),
                root.resolve("products").resolve(id).toString());
        IDefaultProductUserInfo user = item.get("user") == null ? null
                : readUser(values.map(item.get("user"), where + ".user"), where + ".user");

        List<DistroLinkInfo> links = readLinks(item, where, new LoadedDistro.LinkOwner(key, null), false);

        List<DistroComponentInfo> components = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        List<Object> items = values.list(item.get("components"), where + ".components");
        for (int i = 0; i < items.size(); i++) {
            String componentWhere = where + ".components[" + i + "]";
            DistroComponentInfo component = readComponent(values.map(items.get(i), componentWhere), componentWhere,
                    key);
            if (components.stream().anyMatch(c -> c.getComponentKey().equals(component.getComponentKey()))) {
                throw values.error(componentWhere, "component " + component.getComponentKey() + " is declared twice");
            }
            components.add(component);
            ids.add(component.getComponentKey().getId());
        }
        for (int i = 0; i < items.size(); i++) {
            String componentWhere = where + ".components[" + i + "]";
            for (Object required : values.list(((Map<?, ?>) items.get(i)).get("requires"),
                    componentWhere + ".requires")) {
                if (!ids.contains(String.valueOf(required))) {
                    throw values.error(componentWhere, "requires '" + required + "', which the product does not have");
                }
            }
        }
        return new DistroProductInfo(key, name, vendor, copyright, installerVersion, user, links, components, status);
    }

    private DistroComponentInfo readComponent(Map<String, Object> item, String where, ProductKey product)
            throws IOException {
        String id = values.string(item, "id", where);
        where = where + " (" + id + ")";
        ComponentKey key = new ComponentKey(id, values.version(item, "version", where, product.getVersion()));
        List<String> requires = new ArrayList<>();
        for (Object required : values.list(item.get("requires"), where + ".requires")) {
            if (required == null || required instanceof Map || required instanceof List) {
                throw values.error(where + ".requires", "component ids are expected");
            }
            requires.add(String.valueOf(required).trim());
        }
        return new DistroComponentInfo(key, orDefault(values.optString(item, "name", where), id),
                readLinks(item, where, new LoadedDistro.LinkOwner(product, key), true),
                new FileSignatureStatus(values.bool(item, "signed", where),
                        root.resolve("components").resolve(id).toString()),
                values.bool(item, "default", where), values.bool(item, "mandatory", where), requires);
    }

    private IDefaultProductUserInfo readUser(Map<String, Object> item, String where) throws IOException {
        String policyText = orDefault(values.optString(item, "policy", where), "create-or-update");
        DefaultUserPolicy policy;
        switch (policyText.toLowerCase(Locale.ROOT).replace('_', '-')) {
            case "create-or-update":
                policy = DefaultUserPolicy.CREATE_OR_UPDATE;
                break;
            case "skip":
                policy = DefaultUserPolicy.SKIP;
                break;
            default:
                throw values.error(where, "policy must be create-or-update or skip, not " + policyText);
        }
        return new LinuxDefaultProductUserInfo(values.string(item, "name", where),
                values.optString(item, "password", where), values.optString(item, "description", where),
                values.optString(item, "group", where), policy);
    }

    private List<DistroLinkInfo> readLinks(Map<String, Object> owner, String where, LoadedDistro.LinkOwner linkOwner,
            boolean applicationsAllowed) throws IOException {
        List<DistroLinkInfo> links = new ArrayList<>();
        List<Object> items = values.list(owner.get("links"), where + ".links");
        for (int i = 0; i < items.size(); i++) {
            String linkWhere = where + ".links[" + i + "]";
            Map<String, Object> item = values.map(items.get(i), linkWhere);
            String type = values.string(item, "type", linkWhere).toLowerCase(Locale.ROOT);
            DistroLinkInfo link;
            switch (type) {
                case "web": {
                    String url = values.string(item, "url", linkWhere);
                    link = new DistroWebLinkInfo(orDefault(values.optString(item, "name", linkWhere), url), url);
                    break;
                }
                case "document": {
                    String path = values.string(item, "path", linkWhere);
                    link = new DistroDocumentLinkInfo(orDefault(values.optString(item, "name", linkWhere), path),
                            relativePath(path, linkWhere));
                    break;
                }
                case "application": {
                    if (!applicationsAllowed) {
                        throw values.error(linkWhere, "a product link must be web or document");
                    }
                    String path = values.string(item, "path", linkWhere);
                    List<String> args = new ArrayList<>();
                    for (Object arg : values.list(item.get("args"), linkWhere + ".args")) {
                        args.add(String.valueOf(arg));
                    }
                    link = new DistroApplicationLinkInfo(orDefault(values.optString(item, "name", linkWhere), path),
                            relativePath(path, linkWhere), args);
                    break;
                }
                default:
                    throw values.error(linkWhere, "type must be web, document or application, not " + type);
            }
            linkOwners.put(link, linkOwner);
            links.add(link);
        }
        return links;
    }

    private Path relativePath(String text, String where) throws IOException {
        try {
            Path path = Paths.get(text);
            if (path.isAbsolute()) {
                throw values.error(where, "path must be relative to the installed folder: " + text);
            }
            return path;
        } catch (InvalidPathException e) {
            throw values.error(where, "bad path " + text);
        }
    }

    private static String orDefault(@Nullable String value, String defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
