/*
 * Carries the parameters of one support action: which action to run, where to export failure data
 * and whether memory dumps are left out. Instances are made only through the nested Builder.
 * Builder.build checks that an action was chosen and that a dump path is present when the action
 * is FAILURES_EXPORT.
 */
package com._1c.installer.cli.commands.support;

import com._1c.installer.cli.commands.ICommandRequest;
import com.google.common.base.Preconditions;

import java.nio.file.Path;

import javax.annotation.Nullable;

public final class SupportRequest implements ICommandRequest
{
	private Path dumpFailuresPath;
	private boolean excludeMemoryDumps;
	private SupportAction action;

	public static Builder builder()
	{
		return new Builder();
	}

	private SupportRequest(SupportAction action, @Nullable Path dumpFailuresPath, boolean excludeMemoryDumps)
	{
		this.action = action;
		this.dumpFailuresPath = dumpFailuresPath;
		this.excludeMemoryDumps = excludeMemoryDumps;
	}

	@Nullable
	public Path getDumpFailuresPath()
	{
		return dumpFailuresPath;
	}

	public boolean isExcludeMemoryDumps()
	{
		return excludeMemoryDumps;
	}

	public SupportAction getAction()
	{
		return action;
	}

	public static class Builder
	{
		private SupportAction action;
		private Path dumpFailuresPath;
		private boolean excludeMemoryDumps;

		public Builder setDumpFailuresPath(@Nullable Path dumpFailuresPath)
		{
			this.dumpFailuresPath = dumpFailuresPath;
			return this;
		}

		public Builder setExcludeMemoryDumps(boolean excludeMemoryDumps)
		{
			this.excludeMemoryDumps = excludeMemoryDumps;
			return this;
		}

		/**
		 * Unlike the other setters this one returns void, so it cannot be chained and must be
		 * called as a separate statement.
		 */
		public void setAction(SupportAction action)
		{
			this.action = action;
		}

		public SupportRequest build()
		{
			// build throws IllegalStateException here if setAction was never called.
			Preconditions.checkState(action != null, "action must be not null");

			// Only the export action needs a dump path; every other action builds with a null
			// path.
			if (action == SupportAction.FAILURES_EXPORT)
			{
				Preconditions.checkState(dumpFailuresPath != null, "dumpFailuresPath must be not null");
			}

			return new SupportRequest(action, dumpFailuresPath, excludeMemoryDumps);
		}
	}
}
