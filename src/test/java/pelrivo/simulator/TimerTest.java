/*
 * Checks the game timer against a callback built like the simulator's tick: the clock stands until
 * start(), can be set by put(), and advances while calls come; stop() lets exactly one final call
 * through, in which last() is true, and freezes the clock. first() is counted once per start(),
 * and calls never overlap. stopAndWait holds the lock the final call needs while calling stop(),
 * so stop() must return without waiting for that call.
 */
package pelrivo.simulator;

import static org.junit.jupiter.api.Assertions.*;
import static pelrivo.simulator.Clients.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.*;

class TimerTest {

	private Timer timer;
	private final AtomicInteger calls = new AtomicInteger(), firsts = new AtomicInteger(), lasts = new AtomicInteger(),
		busy = new AtomicInteger(), overlaps = new AtomicInteger();
	private final Object lock = new Object();
	private boolean waiting = false;

	/** Like Simulator.simulate: the last call needs the lock that stop()'s caller waits on. */
	private void tick() {
		boolean last = timer.last(); // only the final call starts after stop()
		// busy counts calls in progress; a second one at once is an overlap.
		if (busy.incrementAndGet() > 1)
			overlaps.incrementAndGet();
		calls.incrementAndGet();
		if (timer.first())
			firsts.incrementAndGet();
		try {
			// The 3 ms sleep widens the window in which an overlapping call would be caught.
			Thread.sleep(3);
		} catch (InterruptedException e) {
		}
		busy.decrementAndGet();
		if (last) {
			lasts.incrementAndGet();
			synchronized (lock) {
				waiting = false;
				lock.notifyAll();
			}
		}
	}

	private void stopAndWait() throws InterruptedException {
		synchronized (lock) {
			waiting = true;
			timer.stop();
			// Waits at most 20 seconds, in 100 ms steps, for the final call to clear waiting.
			for (long end = System.currentTimeMillis() + 20000; waiting && System.currentTimeMillis() < end; )
				lock.wait(100);
			assertFalse(waiting, "the last call came");
		}
	}

	@Test
	@Timeout(value = 40, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void clockCallsAndLastCall() throws Exception {
		timer = new Timer(this::tick, 100);
		Thread.sleep(50);
		assertEquals(0.0, timer.get(), "not started: clock stands");
		timer.put(5);
		assertEquals(5.0, timer.get());
		assertEquals(0, calls.get());

		timer.start();
		until("calls", () -> calls.get() >= 5);
		assertTrue(timer.get() > 5);
		assertFalse(timer.last());
		stopAndWait();
		assertEquals(1, firsts.get(), "first() only in the first call");
		assertEquals(1, lasts.get(), "one call after stop()");
		double frozen = timer.get();
		int n = calls.get();
		Thread.sleep(100);
		assertEquals(frozen, timer.get(), "stopped: clock frozen");
		assertEquals(n, calls.get(), "no call after the last one");

		timer.start();
		until("calls after restart", () -> calls.get() >= n + 3);
		assertTrue(timer.get() > frozen);
		stopAndWait();
		assertEquals(2, firsts.get());
		assertEquals(2, lasts.get());
		assertEquals(0, overlaps.get(), "calls never overlap");
	}
}
