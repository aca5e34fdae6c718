/*
 * A compile-time constant that javac inlines, so changing it needs callers recompiled.
 */
package com.veltanor.config;

public final class Flags {
	public static final boolean enabled = true;
}
