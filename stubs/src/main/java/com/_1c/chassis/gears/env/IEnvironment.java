package com._1c.chassis.gears.env;

/**
 * Stand-in for the chassis environment: facts about the machine the program runs on.
 */
public interface IEnvironment {

    /**
     * The type of the running operating system.
     */
    OsType getOsType();
}
