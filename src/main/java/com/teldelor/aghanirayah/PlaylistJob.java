package com.teldelor.aghanirayah;

/**
 * The job state shared by PlaylistFileStore and PlaylistExpander. The managers cancel a job from
 * the main thread, by cancel() or by setting state to CANCELLED, while it runs on the worker
 * thread, so state is volatile, and a job that ends after a cancel stays CANCELLED.
 */
abstract class PlaylistJob {

	volatile JobState state = JobState.PENDING;

	/**
	 * A job that has already ended keeps its state.
	 */
	public void cancel() {
		if (isBusy()) {
			state = JobState.CANCELLED;
		}
	}

	final void begin() {
		if (state != JobState.CANCELLED) {
			state = JobState.RUNNING;
		}
	}

	final void end(boolean succeeded) {
		if (state != JobState.CANCELLED) {
			state = succeeded ? JobState.FINISHED : JobState.FAILED;
		}
	}

	public boolean isPending() {
		return state == JobState.PENDING;
	}

	public boolean isRunning() {
		return state == JobState.RUNNING;
	}

	public boolean isBusy() {
		return isPending() || isRunning();
	}

	public boolean isFinished() {
		return state == JobState.FINISHED;
	}

	public boolean isFailed() {
		return state == JobState.FAILED;
	}

	public boolean isCancelled() {
		return state == JobState.CANCELLED;
	}
}
