package com.garvario.hakim2016;

/**
 * The state of a playlist cache or expander task.
 */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
