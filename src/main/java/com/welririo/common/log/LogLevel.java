/*
 * Defines five levels that each carry both a java.util.logging value, from 0 for Verbose to 4 for
 * Error, and the matching logcat priority, and looks them up by the 0-4 value.
 */
package com.welririo.common.log;

import android.util.Log;
import android.util.SparseArray;

/**
 *	List of standard log levels.
 */

final class LogLevel {

	public static final PriorityLevel VERBOSE = new PriorityLevel("Verbose", 0, Log.VERBOSE);
	public static final PriorityLevel DEBUG = new PriorityLevel("Debug", 1, Log.DEBUG);
	public static final PriorityLevel INFO = new PriorityLevel("Info", 2, Log.INFO);
	public static final PriorityLevel WARN = new PriorityLevel("Warn", 3, Log.WARN);
	public static final PriorityLevel ERROR = new PriorityLevel("Error", 4, Log.ERROR);

	static final class PriorityLevel extends java.util.logging.Level {
		private final int priority;

		public PriorityLevel(String name, int level, int priority) {
			super(name, level);
			this.priority = priority;
		}

		public int getPriority() {
			return priority;
		}
	}

	private static SparseArray<PriorityLevel> LEVELS = new SparseArray<>();
	static {
		LEVELS.put(VERBOSE.intValue(), VERBOSE);
		LEVELS.put(DEBUG.intValue(), DEBUG);
		LEVELS.put(INFO.intValue(), INFO);
		LEVELS.put(WARN.intValue(), WARN);
		LEVELS.put(ERROR.intValue(), ERROR);
	}

	/**
	 * Keyed by the 0-4 value, not by the logcat priority: fromPriority(3) gives WARN, while an
	 * unknown value such as 7 falls back to VERBOSE.
	 */
	public static PriorityLevel fromPriority(int priority) {
		return LEVELS.get(priority, VERBOSE);
	}
}
