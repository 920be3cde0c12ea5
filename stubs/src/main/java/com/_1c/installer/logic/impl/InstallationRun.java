package com._1c.installer.logic.impl;

import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.IPreconditionFailure;
import com._1c.installer.logic.session.install.IUserParameters;
import com._1c.installer.logic.session.install.InstallationActionRequest;
import com._1c.installer.logic.session.install.ProductInstallationParams;
import com._1c.installer.logic.session.install.ProductUninstallationParams;
import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in helper: one installation run: checks the preconditions, then installs and uninstalls
 * product after product, telling the listener through the ordered notifier. A cancellation stops
 * it before its next product.
 */
final class InstallationRun implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstallationRun.class);

    private final LoadedDistro distro;
    private final Inventory inventory;
    private final InstallationActionRequest request;
    private final IInstallationListener listener;
    private final Executor notifier;

    private final Object lock = new Object();
    /** Guarded by lock: the run has told its end (or is telling it). */
    private boolean finished;
    /** Guarded by lock: who asked to cancel and waits for the answer. */
    private final List<IInstallationListener> cancelListeners = new ArrayList<>();
    /** Guarded by lock: descriptions of the products done. */
    private final List<String> executed = new ArrayList<>();
    /** Guarded by lock: descriptions of the products not started yet. */
    private final List<String> notStarted = new ArrayList<>();
    /** Run thread only: descriptions of the products that failed. */
    private final List<String> failed = new ArrayList<>();

    /**
     * @param notifier delivers listener calls in order and never throws
     */
    InstallationRun(InstallationSession session, InstallationActionRequest request, IInstallationListener listener,
            Executor notifier) {
        this.distro = session.getLoadedDistro();
        this.inventory = session.getInventory();
        this.request = request;
        this.listener = listener;
        this.notifier = notifier;
    }

    boolean isFinished() {
        synchronized (lock) {
            return finished;
        }
    }

    /**
     * Asks the run to stop before its next product; a run that has ended answers at once that
     * there is nothing to cancel.
     */
    void requestCancellation(IInstallationListener cancelListener) {
        if (isFinished()) {
            answerNotNecessary(Collections.singletonList(cancelListener));
            return;
        }
        // told before the request becomes visible to the run, so it comes before the run's answer
        notifier.execute(cancelListener::onCancellationRequested);
        synchronized (lock) {
            if (!finished) {
                cancelListeners.add(cancelListener);
                return;
            }
        }
        answerNotNecessary(Collections.singletonList(cancelListener));
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception | Error e) {
            LOGGER.error("Installation run failed", e);
            List<IInstallationListener> waiting = finish();
            List<String> done = snapshot(executed);
            List<String> rest = snapshot(notStarted);
            notifier.execute(() -> listener.onInstallationError(FileTrees.describe(e), done, rest, null, null,
                    Collections.emptyList(), Collections.emptyList(), e));
            answerNotNecessary(waiting);
        }
    }

    private void execute() throws IOException {
        validate();
        List<Step> steps = new ArrayList<>();
        for (ProductUninstallationParams params : request.getProductsToUninstall()) {
            Inventory.Entry entry = inventory.find(params.getKey()).get();
            steps.add(new Step("Uninstall " + entry.name + " " + params.getKey().getVersion() + " ("
                    + params.getKey() + ")", () -> uninstall(params)));
        }
        for (ProductInstallationParams params : request.getProductsToInstall()) {
            DistroProductInfo product = distro.findProduct(params.getKey()).get();
            steps.add(new Step("Install " + product.getDisplayName() + " " + params.getKey().getVersion() + " ("
                    + params.getKey() + ")", () -> install(params)));
        }
        synchronized (lock) {
            steps.forEach(s -> notStarted.add(s.description));
        }

        if (!request.getProductsToInstall().isEmpty()) {
            IPreconditionFailure failure = checkPreconditions();
            if (failure != null) {
                LOGGER.info("Installation preconditions failed: {}", failure.getErrors());
                List<IInstallationListener> waiting = finish();
                notifier.execute(() -> listener.onPreconditionsFailed(failure));
                answerNotNecessary(waiting);
                return;
            }
        }

        notifier.execute(listener::onInstallationStarted);
        if (request.getProductsHome() != null) {
            inventory.changeProductsHomeAndSave(request.getProductsHome());
            LOGGER.info("Products home is now {}", inventory.getProductsHome());
        }
        deleteConfirmedDirectories();

        for (Step step : steps) {
            List<IInstallationListener> cancellers = null;
            synchronized (lock) {
                if (!cancelListeners.isEmpty()) {
                    cancellers = new ArrayList<>(cancelListeners);
                    finished = true;
                }
            }
            if (cancellers != null) {
                answerCancelled(cancellers);
                return;
            }
            boolean done = step.action.perform();
            synchronized (lock) {
                notStarted.remove(step.description);
                if (done) {
                    executed.add(step.description);
                }
            }
            if (!done) {
                failed.add(step.description);
            }
        }

        List<IInstallationListener> waiting = finish();
        if (failed.isEmpty()) {
            notifier.execute(listener::onInstallationComplete);
        } else {
            List<String> done = snapshot(executed);
            List<String> notDone = ImmutableList.copyOf(failed);
            notifier.execute(() -> listener.onInstallationPartialComplete(done, notDone, Collections.emptyList(),
                    notDone));
        }
        answerNotNecessary(waiting);
    }

    /**
     * Marks the run ended and returns who still waits for an answer to a cancellation.
     */
    private List<IInstallationListener> finish() {
        synchronized (lock) {
            finished = true;
            List<IInstallationListener> waiting = new ArrayList<>(cancelListeners);
            cancelListeners.clear();
            return waiting;
        }
    }

    private void answerNotNecessary(List<IInstallationListener> waiting) {
        List<String> done = snapshot(executed);
        for (IInstallationListener waiter : waiting) {
            notifier.execute(() -> waiter.onCancellationNotNecessary(done, Collections.emptyList(),
                    Collections.emptyList()));
        }
    }

    private void answerCancelled(List<IInstallationListener> cancellers) {
        List<String> done = snapshot(executed);
        List<String> rest = snapshot(notStarted);
        LOGGER.info("Installation cancelled; not started: {}", rest);
        Map<IInstallationListener, Boolean> targets = new IdentityHashMap<>();
        targets.put(listener, true);
        cancellers.forEach(c -> targets.put(c, true));
        for (IInstallationListener target : targets.keySet()) {
            notifier.execute(() -> target.onCancellationStarted(done, rest, "", rest));
            notifier.execute(() -> target.onCancellationComplete(done, rest, null, null, rest));
        }
    }

    private List<String> snapshot(List<String> list) {
        synchronized (lock) {
            return ImmutableList.copyOf(list);
        }
    }

    /**
     * The request must name products and components that exist.
     */
    private void validate() {
        for (ProductUninstallationParams params : request.getProductsToUninstall()) {
            Inventory.Entry entry = inventory.find(params.getKey()).orElseThrow(
                    () -> new IllegalArgumentException("Product " + params.getKey() + " is not installed"));
            for (ComponentKey component : params.getSelectedComponents()) {
                if (!entry.components.containsKey(component)) {
                    throw new IllegalArgumentException("Component " + component + " of product " + params.getKey()
                            + " is not installed");
                }
            }
        }
        if (!request.getProductsToInstall().isEmpty() && !distro.isFound()) {
            throw new IllegalArgumentException("No distro to install from");
        }
        for (ProductInstallationParams params : request.getProductsToInstall()) {
            DistroProductInfo product = distro.findProduct(params.getKey()).orElseThrow(
                    () -> new IllegalArgumentException("The distro has no product " + params.getKey()));
            params.getSelectedComponents().forEach(product::getComponent);
        }
    }

    @Nullable
    private IPreconditionFailure checkPreconditions() {
        Set<Path> existing = new LinkedHashSet<>();
        Set<Path> owned = inventory.getOwnedPaths();
        for (Path path : pathsToWrite()) {
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && !owned.contains(path)) {
                existing.add(path);
            }
        }
        Set<Path> confirmed = request.getDirectoriesToDelete().stream().map(Inventory::absolute)
                .collect(Collectors.toSet());
        if (!confirmed.containsAll(existing)) {
            return new PreconditionFailures.ProductsHomeNotEmpty(existing);
        }

        if (!request.isIgnoreSignatureWarnings()) {
            List<String> errors = new ArrayList<>();
            DistroInfo info = distro.getInfo().get();
            if (!info.getSignatureStatus().isSigned()) {
                errors.add("Distro \"" + info.getTitle() + "\" is not signed.");
            }
            for (ProductInstallationParams params : request.getProductsToInstall()) {
                DistroProductInfo product = distro.findProduct(params.getKey()).get();
                if (!product.getParSignatureStatus().isSigned()) {
                    errors.add("Product \"" + product.getDisplayName() + "\" is not signed.");
                }
                for (DistroComponentInfo component : selectedComponents(product, params)) {
                    if (!component.getCarSignatureStatus().isSigned()) {
                        errors.add("Component \"" + component.getDisplayName() + "\" of product \""
                                + product.getDisplayName() + "\" is not signed.");
                    }
                }
            }
            if (!errors.isEmpty()) {
                return new PreconditionFailures.SignatureValidation(errors);
            }
        }

        if (!request.isIgnoreHardwareChecks()) {
            long memory = FileTrees.totalMemoryMb();
            List<String> errors = new ArrayList<>();
            for (ProductInstallationParams params : request.getProductsToInstall()) {
                long needed = distro.getMinMemoryMb(params.getKey());
                if (memory >= 0 && needed > memory) {
                    errors.add("Product \"" + distro.findProduct(params.getKey()).get().getDisplayName()
                            + "\" needs " + needed + " MB of memory, this computer has " + memory + " MB.");
                }
            }
            if (!errors.isEmpty()) {
                return new PreconditionFailures.HardwareValidation(errors);
            }
        }
        return null;
    }

    /**
     * The product and component folders the installation writes: a new product's folder and the
     * folders of the selected components, in the products home each product goes into.
     */
    private Set<Path> pathsToWrite() {
        Path newHome = request.getProductsHome() != null
                ? Inventory.absolute(request.getProductsHome())
                : inventory.getProductsHome();
        Set<Path> paths = new LinkedHashSet<>();
        for (ProductInstallationParams params : request.getProductsToInstall()) {
            Inventory.Entry entry = inventory.find(params.getKey()).orElse(null);
            Path home = entry != null ? entry.home : newHome;
            if (entry == null) {
                paths.add(InstalledFilesLayout.getProductDir(home, params.getKey()));
            }
            params.getSelectedComponents().forEach(c -> paths.add(InstalledFilesLayout.getComponentDir(home, c)));
        }
        return paths;
    }

    /**
     * Removes the confirmed folders that the installation writes and no product owns.
     */
    private void deleteConfirmedDirectories() throws IOException {
        Set<Path> toWrite = pathsToWrite();
        Set<Path> owned = inventory.getOwnedPaths();
        for (Path confirmed : request.getDirectoriesToDelete()) {
            Path path = Inventory.absolute(confirmed);
            if (toWrite.contains(path) && !owned.contains(path) && Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                LOGGER.info("Deleting {} as confirmed", path);
                FileTrees.deleteTree(path);
            }
        }
    }

    private static List<DistroComponentInfo> selectedComponents(DistroProductInfo product,
            ProductInstallationParams params) {
        return product.getAllComponents().stream()
                .filter(c -> params.getSelectedComponents().contains(c.getComponentKey()))
                .collect(Collectors.toList());
    }

    /**
     * Installs one product; on failure removes what this run created for it.
     */
    private boolean install(ProductInstallationParams params) {
        ProductKey key = params.getKey();
        DistroProductInfo product = distro.findProduct(key).get();
        Inventory.Entry existing = inventory.find(key).orElse(null);
        Path home = existing != null ? existing.home : inventory.getProductsHome();
        List<Path> created = new ArrayList<>();
        notifier.execute(() -> listener.onProductInstallationStarted(key));
        LOGGER.info("Installing {} into {}", key, home);
        try {
            if (existing == null) {
                Path productDir = InstalledFilesLayout.getProductDir(home, key);
                status(key, "Copying the files of " + product.getDisplayName());
                if (!Files.exists(productDir, LinkOption.NOFOLLOW_LINKS)) {
                    created.add(productDir);
                }
                Path source = distro.getProductFolder(key);
                if (Files.isDirectory(source)) {
                    FileTrees.copyTree(source, productDir);
                } else {
                    Files.createDirectories(productDir);
                }
            }
            List<DistroComponentInfo> components = selectedComponents(product, params);
            Map<ComponentKey, Inventory.InstalledComponent> installed = new LinkedHashMap<>();
            if (existing != null) {
                installed.putAll(existing.components);
            }
            for (int i = 0; i < components.size(); i++) {
                DistroComponentInfo component = components.get(i);
                ComponentKey componentKey = component.getComponentKey();
                status(key, "Installing component " + component.getDisplayName() + " " + componentKey.getVersion());
                Path componentDir = InstalledFilesLayout.getComponentDir(home, componentKey);
                if (!Files.exists(componentDir, LinkOption.NOFOLLOW_LINKS)) {
                    created.add(componentDir);
                }
                Path source = distro.getComponentFolder(componentKey);
                if (Files.isDirectory(source)) {
                    FileTrees.copyTree(source, componentDir);
                } else {
                    Files.createDirectories(componentDir);
                }
                installed.put(componentKey, new Inventory.InstalledComponent(componentKey,
                        component.getDisplayName(),
                        component.getLinks().stream().map(Inventory::linkToYaml).collect(Collectors.toList())));
                double progress = (i + 1.0) / components.size();
                notifier.execute(() -> listener.onProductInstallationProgressUpdated(key, progress));
            }
            Inventory.Entry entry = existing != null
                    ? existing.withComponents(installed)
                    : new Inventory.Entry(key, product.getDisplayName(), product.getVendor(),
                            product.getCopyrightPeriod(), product.getInstallerVersion(), home, null, null,
                            product.getLinks().stream().map(Inventory::linkToYaml).collect(Collectors.toList()),
                            installed);
            IUserParameters user = params.getUserParameters();
            if (user != null) {
                entry = entry.withUser(user.getName(), user.getAction().name());
            }
            status(key, "Saving the inventory");
            inventory.putAndSave(entry);
            notifier.execute(() -> listener.onProductInstallationComplete(key));
            LOGGER.info("Installed {}", key);
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Cannot install {}", key, e);
            Collections.reverse(created);
            for (Path path : created) {
                try {
                    FileTrees.deleteTree(path);
                } catch (IOException cleanupError) {
                    LOGGER.warn("Cannot remove {}", path, cleanupError);
                }
            }
            String message = "Cannot install " + product.getDisplayName() + " " + key.getVersion() + ": "
                    + FileTrees.describe(e);
            notifier.execute(() -> listener.onProductInstallationError(key, message, e, true));
            notifier.execute(() -> listener.onProductInstallationRollback(key, message));
            return false;
        }
    }

    /**
     * Uninstalls the selected components of one product, and the product itself when none is left.
     */
    private boolean uninstall(ProductUninstallationParams params) {
        ProductKey key = params.getKey();
        Inventory.Entry entry = inventory.find(key).get();
        Map<ComponentKey, Inventory.InstalledComponent> remaining = new LinkedHashMap<>(entry.components);
        List<Inventory.InstalledComponent> toRemove = entry.components.values().stream()
                .filter(c -> params.getSelectedComponents().contains(c.key)).collect(Collectors.toList());
        notifier.execute(() -> listener.onProductUninstallationStarted(key));
        LOGGER.info("Uninstalling {} from {}", key, entry.home);
        try {
            for (int i = 0; i < toRemove.size(); i++) {
                Inventory.InstalledComponent component = toRemove.get(i);
                status(key, "Removing component " + component.name + " " + component.key.getVersion(), true);
                if (!inventory.isComponentUsedByOther(key, entry.home, component.key)) {
                    FileTrees.deleteTree(entry.getComponentDir(component.key));
                }
                remaining.remove(component.key);
                double progress = (i + 1.0) / toRemove.size();
                notifier.execute(() -> listener.onProductUninstallationProgressUpdated(key, progress));
            }
            if (remaining.isEmpty()) {
                status(key, "Removing the files of " + entry.name, true);
                FileTrees.deleteTree(entry.getProductDir());
                inventory.removeAndSave(key);
            } else {
                inventory.putAndSave(entry.withComponents(remaining));
            }
            notifier.execute(() -> listener.onProductUninstallationComplete(key));
            LOGGER.info("Uninstalled {}", remaining.isEmpty() ? key : toRemove.size() + " components of " + key);
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Cannot uninstall {}", key, e);
            if (remaining.size() < entry.components.size()) {
                try {
                    // what is gone is no longer installed
                    inventory.putAndSave(entry.withComponents(remaining));
                } catch (IOException saveError) {
                    LOGGER.warn("Cannot save the inventory", saveError);
                }
            }
            String message = "Cannot uninstall " + entry.name + " " + key.getVersion() + ": " + FileTrees.describe(e);
            notifier.execute(() -> listener.onProductUninstallationError(key, message, e, true));
            return false;
        }
    }

    private void status(ProductKey key, String status) {
        status(key, status, false);
    }

    private void status(ProductKey key, String status, boolean uninstall) {
        if (uninstall) {
            notifier.execute(() -> listener.onProductUninstallationStatusUpdated(key, status));
        } else {
            notifier.execute(() -> listener.onProductInstallationStatusUpdated(key, status));
        }
    }

    /**
     * The work for one product.
     */
    @FunctionalInterface
    private interface Action {

        boolean perform();
    }

    /**
     * One product of the run and its description.
     */
    private static final class Step {

        final String description;
        final Action action;

        Step(String description, Action action) {
            this.description = description;
            this.action = action;
        }
    }
}
