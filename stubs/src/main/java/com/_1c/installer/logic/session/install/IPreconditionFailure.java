package com._1c.installer.logic.session.install;

import java.util.List;

/**
 * Stand-in: an installation precondition that failed, with one text per problem.
 */
public interface IPreconditionFailure {

    List<String> getErrors();
}
