package org.valterio.velo.bcops.simple;

import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The velo form of a task: one call with the env. BcService runs it by execute(env); the tool
 * form's init and execute() are not used for it.
 */
public interface IBcTask extends org.valterio.tool.bcops.IBcTask {
	@Nullable
	Bundle execute(@Nonnull BcTaskEnv env);

	/**
	 * There is nothing to prepare: the env arrives with execute(env).
	 */
	@Override
	default void init(@Nonnull BcTaskEnv env) {
	}

	@Override
	@Nullable
	default Bundle execute() {
		// Throws, so a runner that calls the tool form fails at once.
		throw new UnsupportedOperationException("A velo task runs by execute(env)");
	}
}
