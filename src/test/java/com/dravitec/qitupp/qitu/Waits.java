package com.dravitec.qitupp.qitu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The tests' one wait for background work (server answers, loads, renders). */
public class Waits {

	/**
	 * Lets the background threads run and the main looper (its clock 100 ms on each round) handle
	 * what they posted, until done holds; fails after 30 s. done is asked once per round.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.nanoTime() + 30_000_000_000L;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting", System.nanoTime() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
