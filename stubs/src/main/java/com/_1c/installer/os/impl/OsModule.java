package com._1c.installer.os.impl;

import com.google.inject.AbstractModule;

/**
 * Stand-in: the OS module; no OS service is called, so nothing is bound here.
 */
public class OsModule extends AbstractModule {
}
