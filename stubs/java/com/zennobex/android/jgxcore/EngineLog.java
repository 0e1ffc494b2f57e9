/*
 * Stand-in part: what reached the game engine's stand-in (stubs/engine/jgxcore.c). The engine
 * records each call as one line, and counts the audio buffers it fills; tests and the start
 * example read them here.
 */
package com.zennobex.android.jgxcore;

import java.util.ArrayList;
import java.util.List;

public class EngineLog {
	private static final List<String> sLines = new ArrayList<String>();
	private static int sBuffers = 0;

	static synchronized void record(String line) {
		sLines.add(line);
	}

	static synchronized void countBuffer() {
		sBuffers++;
	}

	public static synchronized List<String> lines() {
		return new ArrayList<String>(sLines);
	}

	public static synchronized int buffers() {
		return sBuffers;
	}

	public static synchronized void clear() {
		sLines.clear();
	}
}
