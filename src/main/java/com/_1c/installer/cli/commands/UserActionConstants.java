/*
 * Holds the "create" and "update" user action strings as constants.
 */
package com._1c.installer.cli.commands;

public final class UserActionConstants {

  public static final String CREATE="create";
  public static final String UPDATE="update";

  private UserActionConstants() {

  }

}
