package com._1c.installer.ring.support;

import com.google.inject.AbstractModule;

/**
 * Stand-in: the ring support module; nothing is called through it, so nothing is bound here.
 */
public class RingSupportModule extends AbstractModule {
}
