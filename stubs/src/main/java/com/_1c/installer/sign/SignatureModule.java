package com._1c.installer.sign;

import com.google.inject.AbstractModule;

/**
 * Stand-in: the signature module; signatures come from {@code distro.yml}, so nothing is bound here.
 */
public class SignatureModule extends AbstractModule {
}
