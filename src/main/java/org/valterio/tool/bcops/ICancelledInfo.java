/*
 * Single-method check reporting a cancelled state as a boolean.
 */
package org.valterio.tool.bcops;

public interface ICancelledInfo {
	boolean isCancelled();
}
