/*
 * Forwards debug messages to Android's log at debug level under the caller's tag.
 */
package com.calvotor.sanpoke;

/**
 * Debug output of both packages, written to Android's log.
 */
public class DebugUtil {
	public static class Log {
		public static void d(String tag, String msg) {
			android.util.Log.d(tag, msg);
		}
	}
}
