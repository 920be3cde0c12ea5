package com._1c.installer.logic.session.install;

import java.nio.file.Path;
import java.util.Set;

/**
 * Stand-in: folders the installation would write already exist without being installed products;
 * confirmed by {@link InstallationActionRequest.Builder#confirmDirectoriesDeletion(Set)}.
 */
public interface IProductsHomeNotEmptyFailure extends IPreconditionFailure {

    Set<Path> getExistingPaths();
}
