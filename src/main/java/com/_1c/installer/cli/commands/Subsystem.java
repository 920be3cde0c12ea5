/*
 * Models a tree of subsystems, each with an optional name, child subsystems and a list of command
 * names. Both constructors adopt the given child list and point each child's parent at the new
 * node, so children must be built before their parent. getFullPath follows those parent links
 * upward and returns the names from the root down, leaving out unnamed nodes.
 */
package com._1c.installer.cli.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Subsystem {

    private String name;
    private List<Subsystem> subsystems;
    private List<String> commands;
    private Subsystem parent;

    /**
     * Builds an unnamed node whose name stays null, such as a root.
     */
    public Subsystem(List<Subsystem> subsystems,
                        List<String> commands) {
        Preconditions.checkArgument(subsystems != null, "subsystems must be not null");
        Preconditions.checkArgument(commands != null, "commands must be not null");
        this.subsystems = subsystems;
        this.commands = commands;
        // A child passed to a second parent has its parent replaced, so it reports only the last
        // one.
        this.subsystems.forEach(s -> s.setParent(this));
    }

    public Subsystem(String name,
                        List<Subsystem> subsystems,
                        List<String> commands) {
        Preconditions.checkArgument(subsystems != null, "subsystems must be not null");
        Preconditions.checkArgument(commands != null, "commands must be not null");
        Preconditions.checkArgument(name != null, "name must be not null");
        this.name = name;
        this.subsystems = subsystems;
        this.commands = commands;
        this.subsystems.forEach(s -> s.setParent(this));
    }

    @Nullable
    public String getName() {
        return this.name;
    }

    @Nonnull
    public Optional<Subsystem> getSubsystem(String name) {
        // Returns the first child whose name equals the given one exactly.
        return this.subsystems.stream().filter(subsystem -> subsystem.getName().equals(name)).findFirst();
    }

    public boolean hasCommand(String name) {
        return this.commands.stream().anyMatch(command -> command.equals(name));
    }

    /**
     * @return the child subsystems
     */
    @Nonnull
    public List<Subsystem> getSubsystems() {
        return subsystems;
    }

    @Nonnull
    public List<String> getCommands() {
        return commands;
    }

    @Nullable
    public Subsystem getParent() {
        return parent;
    }

    @Nonnull
    public List<String> getFullPath() {
        // For root (unnamed) → "install" → "db", the loop collects ["db", "install"] and the
        // reversal yields ["install", "db"].
        List<String> path = new ArrayList<>(4);
        if (this.isNamed()) {
            path.add(this.name);
        }
        Subsystem p = this.parent;
        while (p != null) {
            if (p.isNamed()) { path.add(p.getName()); }
            p = p.getParent();
        }
        return Lists.reverse(path);
    }

    /**
     * Unnamed subsystems are left out of the full path.
     * @return whether this subsystem has a non-empty name
     */
    public boolean isNamed() {
        return !Strings.isNullOrEmpty(this.name);
    }

    private void setParent(Subsystem parent) {
        this.parent = parent;
    }

}
