package pelrivo.simulator;

/**
 * Calls a task periodically on a thread of its own and keeps a clock that runs only while
 * the calls run. After {@link #stop()} the task is called once more, with {@link #last()} true.
 */
class Timer implements Runnable {

	private final Runnable run;
	private final long period; // nanoseconds

	private double clock = 0; // seconds at since, or the frozen clock
	private long since = -1; // when the clock started running, -1 while stopped
	private Thread thread = null; // the calling thread, null while stopped
	private boolean first = false, last = false;

	Timer(Runnable run, double frequency) {
		this.run = run;
		// For example, 50 Hz gives 20,000,000 ns.
		this.period = (long)(1e9 / frequency);
	}

	synchronized double get() {
		return (since < 0) ? clock : clock + (System.nanoTime() - since) / 1e9;
	}

	synchronized void put(double t) {
		clock = t;
		// While running, the elapsed span restarts here, so time from before the put is not added.
		if (since >= 0)
			since = System.nanoTime();
	}

	synchronized void start() {
		if (thread != null)
			return;
		first = true;
		last = false;
		since = System.nanoTime();
		thread = new Thread(this, "Pelrivo Timer");
		thread.start();
	}

	/** Stops the clock and the calls, but for one last call; it never waits for it. */
	synchronized void stop() {
		if (thread == null)
			return;
		// The clock is frozen before since is cleared; the other way round would lose the running
		// time.
		clock = get();
		since = -1;
		thread = null;
		first = false;
		last = true;
		// Wakes the waiting thread, so the last call comes at once instead of at the next tick.
		notifyAll();
	}

	synchronized boolean first() {
		return first;
	}

	synchronized boolean last() {
		return last;
	}

	public void run() {
		Thread me = Thread.currentThread();
		long next = System.nanoTime();
		boolean going = true;
		while (going) {
			synchronized (this) {
				// wait takes milliseconds plus a nanosecond rest below 1,000,000.
				for (long wait; thread == me && (wait = next - System.nanoTime()) > 0; ) {
					try {
						wait(wait / 1000000, (int)(wait % 1000000));
					} catch (InterruptedException e) {
					}
				}
				// Once stopped, going turns false, yet run.run below still runs once more: that is
				// the last call.
				going = (thread == me);
			}
			run.run();
			synchronized (this) {
				// An old thread still finishing its last call does not clear first for a thread
				// from a later start.
				if (thread == me)
					first = false;
			}
			// ticks missed while the task ran are skipped
			next = Math.max(next + period, System.nanoTime());
		}
	}
}
