package com.teldelor.aghanirayah;

/**
 * The state of a playlist file job or a playlist expansion.
 */
public enum JobState {
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
