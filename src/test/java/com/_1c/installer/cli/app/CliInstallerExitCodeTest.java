/*
 * Checks how the installer maps a failure to its exit code, running it inside the test JVM with
 * the program's Guice modules and a few bindings replaced. The parameterized test makes the
 * request factory throw each kind of exception. It compares the code from waitCompletion with the
 * code passed to the error listener. The second test makes the products cache throw while a query
 * fills it, then expects the program-failure code and no open installation session.
 */
package com._1c.installer.cli.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com._1c.installer.app.params.InstallerParams;
import com._1c.installer.app.restart.AppRestartModule;
import com._1c.installer.cli.TestDistro;
import com._1c.installer.cli.commands.CommandExecutionException;
import com._1c.installer.cli.commands.ParseException;
import com._1c.installer.cli.commands.ProductsInfoCache;
import com._1c.installer.distro.impl.DistroModule;
import com._1c.installer.info.InstallerInfoModule;
import com._1c.installer.logic.impl.InstallerLogicModule;
import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.model.shared.ProductKey;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The exit code that the CLI installer chooses for a failure while a command is prepared.
 */
class CliInstallerExitCodeTest {

    @TempDir
    Path home;

    /**
     * Keeps the real user.home so restoreHome can put it back; otherwise later tests in the same
     * JVM would see the deleted temp folder.
     */
    private String userHome;

    @BeforeEach
    void useTempHome() {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    /**
     * Pairs each failure kind with its code: a ParseException means preparation failed, a
     * CommandExecutionException means the operation failed, and any other runtime exception means
     * the program failed.
     */
    static Stream<Arguments> failures() {
        return Stream.of(
                Arguments.of(new ParseException("bad"), ExitCode.OPERATION_PREPARATION_FAILED),
                Arguments.of(new CommandExecutionException("failed"), ExitCode.OPERATION_FAILED),
                Arguments.of(new IllegalStateException("bug"), ExitCode.PROGRAM_FAILED));
    }

    @ParameterizedTest
    @MethodSource("failures")
    void failureKindGivesExitCode(RuntimeException failure, ExitCode expected) throws Exception {
        InstallerParams params = new InstallerParams(new String[] {"install", "--source", home.toString()}, null,
                LocalDateTime.now(), false);
        CompletableFuture<Integer> reported = new CompletableFuture<>();
        // The error listener completes the future, so the reported code can be read after
        // waitCompletion; the ten-second get fails the test if the listener is never called.
        Injector injector = injector(params, binder -> binder.bind(IInstallerErrorListener.class)
                .toInstance(reported::complete));
        InstallerCliPool pool = injector.getInstance(InstallerCliPool.class);
        // The CLI pool is started before the installer is built and released in finally, even when
        // an assertion fails.
        pool.initialize();
        try {
            CliInstaller installer = injector.getInstance(CliInstaller.class);
            // Request building is replaced so that the failure is thrown while the command is
            // prepared, not while it runs.
            installer.setRequestFactory((installerParams, commandType) -> {
                throw failure;
            });
            installer.initialize();
            assertEquals(expected.getCode(), installer.waitCompletion());
            assertEquals(expected.getCode(), reported.get(10, TimeUnit.SECONDS));
        } finally {
            pool.release();
        }
    }

    @Test
    void failureWhileTheProductsCacheIsFilledEndsTheRunAndClosesTheSession() throws Exception {
        InstallerParams params = new InstallerParams(new String[] {"query", "--source",
                TestDistro.example(home.resolve("distro")).toString()}, null, LocalDateTime.now(), false);
        CompletableFuture<Integer> reported = new CompletableFuture<>();
        Injector injector = injector(params, binder -> {
            binder.bind(IInstallerErrorListener.class).toInstance(reported::complete);
            // This cache throws on every product it is given, so the query fails while it records
            // the distro's products.
            binder.bind(ProductsInfoCache.class).toInstance(new ProductsInfoCache() {
                @Override
                public void addDistroProductInfo(ProductKey productKey, DistroProductInfo productInfo) {
                    throw new IllegalStateException("cache");
                }
            });
        });
        // This test also needs the logic pool, started before the CLI pool and released after it.
        InstallerLogicPool logicPool = injector.getInstance(InstallerLogicPool.class);
        InstallerCliPool pool = injector.getInstance(InstallerCliPool.class);
        logicPool.initialize();
        pool.initialize();
        try {
            CliInstaller installer = injector.getInstance(CliInstaller.class);
            installer.initialize();
            // assertTimeoutPreemptively fails the test after 20 seconds if the failure leaves
            // waitCompletion blocked instead of ending the run.
            assertEquals(ExitCode.PROGRAM_FAILED.getCode(),
                    assertTimeoutPreemptively(Duration.ofSeconds(20), installer::waitCompletion));
            assertEquals(ExitCode.PROGRAM_FAILED.getCode(), reported.get(10, TimeUnit.SECONDS));
            assertFalse(injector.getInstance(IInstallationManager.class).currentSessionIfOpened().isPresent());
        } finally {
            pool.release();
            logicPool.release();
        }
    }

    /** The program's modules with the given bindings put over them. */
    private static Injector injector(InstallerParams params, Module overrides) {
        // Modules.override keeps every program binding except those the overrides module binds
        // again; CliModule is given an empty runnable.
        return Guice.createInjector(Modules.override(new InfrastructureModule(params), new InstallerInfoModule(),
                new DistroModule(), new InstallerLogicModule(), new CliModule(() -> {
                }), new AppRestartModule()).with(overrides));
    }
}
