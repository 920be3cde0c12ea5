package com._1c.chassis.gears.guice;

import com._1c.chassis.gears.lifecycle.ILifeCycle;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the chassis Guice lifecycle: one injector is made from {@link #createModule()}, then
 * each controlled service is created by it and initialized in the given order; {@link #release()}
 * releases the initialized services in reverse order, each once.
 */
public abstract class GuicyLifeCycle implements ILifeCycle<Exception> {

    /** Initialized services, the last initialized on top. */
    private final Deque<ILifeCycle<?>> initialized = new ArrayDeque<>();

    private Injector injector;

    /**
     * The module of the injector; empty means an injector without modules.
     */
    protected abstract Optional<Module> createModule();

    /**
     * The services to create and initialize, in the order of initialization.
     */
    protected abstract List<Class<? extends ILifeCycle<?>>> getControlledServices();

    @Override
    public void initialize() throws Exception {
        final Injector created;
        synchronized (this) {
            if (injector != null) {
                throw new IllegalStateException("The lifecycle is already initialized.");
            }
            created = createModule().map(Guice::createInjector).orElseGet(Guice::createInjector);
            injector = created;
        }
        // Services are initialized without holding the lock: a service may end the process, and the
        // shutdown hooks then call release() from another thread.
        for (Class<? extends ILifeCycle<?>> serviceClass : getControlledServices()) {
            final ILifeCycle<?> service = created.getInstance(serviceClass);
            try {
                service.initialize();
            } catch (Exception | Error e) {
                logger().debug("Cannot initialize {}", serviceClass.getName(), e);
                release();
                throw e;
            }
            synchronized (this) {
                initialized.push(service);
            }
            logger().debug("Initialized {}", serviceClass.getName());
        }
    }

    @Override
    public void release() {
        while (true) {
            final ILifeCycle<?> service;
            synchronized (this) {
                service = initialized.poll();
            }
            if (service == null) {
                return;
            }
            try {
                service.release();
                logger().debug("Released {}", service.getClass().getName());
            } catch (RuntimeException e) {
                logger().warn("Cannot release {}", service.getClass().getName(), e);
            }
        }
    }

    private static Logger logger() {
        return LoggerFactory.getLogger(GuicyLifeCycle.class);
    }
}
