/*
 * The start example (mvn test -Dtest=StartExample): plays the Android host for MainActivity under
 * Robolectric, with a few seconds of frames, prints what reached the engine and finishes.
 */
package com.zennobex.android.jgxcore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		Host host = Host.start(true);
		long end = System.currentTimeMillis() + 3000;
		host.frames(() -> System.currentTimeMillis() > end);
		Map<String, Integer> calls = new LinkedHashMap<String, Integer>();
		for (String line : EngineLog.lines()) {
			calls.merge(line, 1, Integer::sum);
		}
		System.out.println("What reached the engine (call: times):");
		calls.forEach((line, n) -> System.out.println("  " + line + ": " + n));
		host.controller.pause().stop().destroy();
	}
}
