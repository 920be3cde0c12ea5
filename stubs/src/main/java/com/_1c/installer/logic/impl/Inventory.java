package com._1c.installer.logic.impl;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.installer.model.distro.link.DistroApplicationLinkInfo;
import com._1c.installer.model.distro.link.DistroDocumentLinkInfo;
import com._1c.installer.model.distro.link.DistroLinkInfo;
import com._1c.installer.model.distro.link.DistroWebLinkInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Stand-in helper: the target host's inventory, {@code ${dataHome}/inventory.yml}: the products
 * home and the installed products with their components. Top-level keys it does not own (such as
 * {@code installer:}) are kept as they are in the file.
 */
final class Inventory {

    static final String FILE_NAME = "inventory.yml";

    private static final String PRODUCTS_HOME = "products-home";
    private static final String PRODUCTS = "products";

    private final Path file;
    private final YamlValues values;
    private Path productsHome;
    private final Map<ProductKey, Entry> entries = new LinkedHashMap<>();

    private Inventory(Path file, Path productsHome) {
        this.file = file;
        this.values = new YamlValues("inventory " + file);
        this.productsHome = productsHome;
    }

    /**
     * Reads the inventory of the data home; no file is an empty host whose products home is
     * {@code ${dataHome}/products}.
     */
    static Inventory load(Path dataHome) throws IOException {
        Inventory inventory = new Inventory(dataHome.resolve(FILE_NAME), absolute(dataHome.resolve("products")));
        if (Files.exists(inventory.file)) {
            inventory.read();
        }
        return inventory;
    }

    synchronized Path getProductsHome() {
        return productsHome;
    }

    synchronized List<Entry> getEntries() {
        return ImmutableList.copyOf(entries.values());
    }

    synchronized Optional<Entry> find(ProductKey key) {
        return Optional.ofNullable(entries.get(key));
    }

    /**
     * The product and component folders that installed products own.
     */
    synchronized Set<Path> getOwnedPaths() {
        Set<Path> owned = new LinkedHashSet<>();
        for (Entry entry : entries.values()) {
            owned.add(entry.getProductDir());
            entry.components.keySet().forEach(c -> owned.add(entry.getComponentDir(c)));
        }
        return owned;
    }

    /**
     * Whether a product other than {@code except} has the component in the same products home.
     */
    synchronized boolean isComponentUsedByOther(ProductKey except, Path home, ComponentKey component) {
        return entries.values().stream().anyMatch(e -> !e.key.equals(except) && e.home.equals(home)
                && e.components.containsKey(component));
    }

    /**
     * Changes the products home and saves; on failure nothing changes.
     */
    synchronized void changeProductsHomeAndSave(Path home) throws IOException {
        Path previous = productsHome;
        productsHome = absolute(home);
        try {
            save();
        } catch (IOException | RuntimeException e) {
            productsHome = previous;
            throw e;
        }
    }

    /**
     * Adds or replaces an entry and saves; on failure nothing changes.
     */
    synchronized void putAndSave(Entry entry) throws IOException {
        Entry previous = entries.put(entry.key, entry);
        try {
            save();
        } catch (IOException | RuntimeException e) {
            restore(entry.key, previous);
            throw e;
        }
    }

    /**
     * Removes an entry and saves; on failure nothing changes.
     */
    synchronized void removeAndSave(ProductKey key) throws IOException {
        Entry previous = entries.remove(key);
        try {
            save();
        } catch (IOException | RuntimeException e) {
            restore(key, previous);
            throw e;
        }
    }

    private void restore(ProductKey key, @Nullable Entry previous) {
        if (previous == null) {
            entries.remove(key);
        } else {
            entries.put(key, previous);
        }
    }

    private void read() throws IOException {
        Map<String, Object> top = loadDocument();
        String home = values.optString(top, PRODUCTS_HOME, PRODUCTS_HOME);
        if (home != null && !home.isEmpty()) {
            productsHome = absolute(Paths.get(home));
        }
        List<Object> items = values.list(top.get(PRODUCTS), PRODUCTS);
        for (int i = 0; i < items.size(); i++) {
            String where = PRODUCTS + "[" + i + "]";
            Entry entry = readEntry(values.map(items.get(i), where), where);
            if (entries.put(entry.key, entry) != null) {
                throw values.error(where, "product " + entry.key + " is listed twice");
            }
        }
    }

    private Map<String, Object> loadDocument() throws IOException {
        Object document;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            document = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (YAMLException e) {
            throw new IOException("Cannot read inventory " + file + ": " + e.getMessage(), e);
        }
        return document == null ? new LinkedHashMap<>() : new LinkedHashMap<>(values.map(document, ""));
    }

    private Entry readEntry(Map<String, Object> item, String where) throws IOException {
        String id = values.string(item, "id", where);
        String entryWhere = where + " (" + id + ")";
        where = entryWhere;
        String archText = values.string(item, "arch", where);
        Architecture arch = Architecture.fromString(archText)
                .orElseThrow(() -> values.error(entryWhere, "arch must be x86 or x86_64, not " + archText));
        ProductKey key = new ProductKey(id, values.version(item, "version", where, null), arch);
        String homeText = values.optString(item, PRODUCTS_HOME, where);
        Path home = homeText == null || homeText.isEmpty() ? productsHome : absolute(Paths.get(homeText));
        String userName = null;
        String userAction = null;
        if (item.get("user") != null) {
            Map<String, Object> user = values.map(item.get("user"), where + ".user");
            userName = values.string(user, "name", where + ".user");
            userAction = values.optString(user, "action", where + ".user");
        }
        Map<ComponentKey, InstalledComponent> components = new LinkedHashMap<>();
        List<Object> items = values.list(item.get("components"), where + ".components");
        for (int i = 0; i < items.size(); i++) {
            String componentWhere = where + ".components[" + i + "]";
            Map<String, Object> componentItem = values.map(items.get(i), componentWhere);
            String componentId = values.string(componentItem, "id", componentWhere);
            ComponentKey componentKey = new ComponentKey(componentId,
                    values.version(componentItem, "version", componentWhere, null));
            components.put(componentKey, new InstalledComponent(componentKey,
                    orDefault(values.optString(componentItem, "name", componentWhere), componentId),
                    readLinks(componentItem, componentWhere)));
        }
        return new Entry(key, orDefault(values.optString(item, "name", where), id),
                orDefault(values.optString(item, "vendor", where), ""), values.copyright(item, "copyright", where),
                values.version(item, "installer-version", where, SemanticVersion.valueOf("0.0.0")), home,
                userName, userAction, readLinks(item, where), components);
    }

    private List<Map<String, Object>> readLinks(Map<String, Object> owner, String where) throws IOException {
        List<Map<String, Object>> links = new ArrayList<>();
        List<Object> items = values.list(owner.get("links"), where + ".links");
        for (int i = 0; i < items.size(); i++) {
            links.add(new LinkedHashMap<>(values.map(items.get(i), where + ".links[" + i + "]")));
        }
        return links;
    }

    /**
     * Writes the inventory, keeping the top-level keys of the file that it does not own.
     */
    private void save() throws IOException {
        Map<String, Object> top = Files.exists(file) ? loadDocument() : new LinkedHashMap<>();
        top.put(PRODUCTS_HOME, productsHome.toString());
        List<Object> products = new ArrayList<>();
        for (Entry entry : entries.values()) {
            products.add(entry.toYaml());
        }
        top.put(PRODUCTS, products);

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Files.createDirectories(file.getParent());
        Path temp = Files.createTempFile(file.getParent(), FILE_NAME, ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                new Yaml(options).dump(top, writer);
            }
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    static Path absolute(Path path) {
        return path.toAbsolutePath().normalize();
    }

    private static String orDefault(@Nullable String value, String defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * The inventory form of a distro link: {@code {type, name, url}}, {@code {type, name, path}} or
     * {@code {type, name, path, args}}; paths are relative to the owner's installed folder.
     */
    static Map<String, Object> linkToYaml(DistroLinkInfo link) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (link instanceof DistroWebLinkInfo) {
            map.put("type", "web");
            map.put("name", link.getDisplayName());
            map.put("url", ((DistroWebLinkInfo) link).getUrl());
        } else if (link instanceof DistroDocumentLinkInfo) {
            map.put("type", "document");
            map.put("name", link.getDisplayName());
            map.put("path", ((DistroDocumentLinkInfo) link).getPath().toString());
        } else {
            DistroApplicationLinkInfo application = (DistroApplicationLinkInfo) link;
            map.put("type", "application");
            map.put("name", link.getDisplayName());
            map.put("path", application.getPath().toString());
            map.put("args", new ArrayList<>(application.getArgs()));
        }
        return map;
    }

    /**
     * An installed product as the inventory records it; immutable.
     */
    static final class Entry {

        final ProductKey key;
        final String name;
        final String vendor;
        final CopyrightPeriod copyright;
        final SemanticVersion installerVersion;
        final Path home;
        @Nullable
        final String userName;
        @Nullable
        final String userAction;
        final List<Map<String, Object>> links;
        final Map<ComponentKey, InstalledComponent> components;

        Entry(ProductKey key, String name, String vendor, CopyrightPeriod copyright, SemanticVersion installerVersion,
                Path home, @Nullable String userName, @Nullable String userAction, List<Map<String, Object>> links,
                Map<ComponentKey, InstalledComponent> components) {
            this.key = key;
            this.name = name;
            this.vendor = vendor;
            this.copyright = copyright;
            this.installerVersion = installerVersion;
            this.home = absolute(home);
            this.userName = userName;
            this.userAction = userAction;
            this.links = ImmutableList.copyOf(links);
            this.components = ImmutableMap.copyOf(components);
        }

        Path getProductDir() {
            return InstalledFilesLayout.getProductDir(home, key);
        }

        Path getComponentDir(ComponentKey component) {
            return InstalledFilesLayout.getComponentDir(home, component);
        }

        /**
         * This entry with other components.
         */
        Entry withComponents(Map<ComponentKey, InstalledComponent> newComponents) {
            return new Entry(key, name, vendor, copyright, installerVersion, home, userName, userAction, links,
                    newComponents);
        }

        /**
         * This entry with another user.
         */
        Entry withUser(String newUserName, String newUserAction) {
            return new Entry(key, name, vendor, copyright, installerVersion, home, newUserName, newUserAction, links,
                    components);
        }

        private Map<String, Object> toYaml() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", key.getId());
            map.put("version", key.getVersion().toString());
            map.put("arch", key.getArchitecture().getName());
            map.put("name", name);
            map.put("vendor", vendor);
            map.put("copyright", CopyrightPeriod.toRangeString(copyright));
            map.put("installer-version", installerVersion.toString());
            map.put(PRODUCTS_HOME, home.toString());
            if (userName != null) {
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("name", userName);
                if (userAction != null) {
                    user.put("action", userAction);
                }
                map.put("user", user);
            }
            map.put("links", copyLinks(links));
            List<Object> componentItems = new ArrayList<>();
            for (InstalledComponent component : components.values()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", component.key.getId());
                item.put("version", component.key.getVersion().toString());
                item.put("name", component.name);
                item.put("links", copyLinks(component.links));
                componentItems.add(item);
            }
            map.put("components", componentItems);
            return map;
        }
    }

    /**
     * Fresh copies of the links, so that no object appears twice in a document (YAML would make an alias).
     */
    private static List<Object> copyLinks(List<Map<String, Object>> links) {
        List<Object> copies = new ArrayList<>();
        for (Map<String, Object> link : links) {
            Map<String, Object> copy = new LinkedHashMap<>();
            link.forEach((k, v) -> copy.put(k, v instanceof List ? new ArrayList<>((List<?>) v) : v));
            copies.add(copy);
        }
        return copies;
    }

    /**
     * An installed component as the inventory records it; immutable.
     */
    static final class InstalledComponent {

        final ComponentKey key;
        final String name;
        final List<Map<String, Object>> links;

        InstalledComponent(ComponentKey key, String name, List<Map<String, Object>> links) {
            this.key = key;
            this.name = name;
            this.links = ImmutableList.copyOf(links);
        }
    }
}
