package com.garvario.hakim2016;

/**
 * A running track info lookup, which the screen cancels when the dialog is cancelled or the
 * screen goes.
 */
interface TrackInfoLoader {

	boolean cancel(boolean mayInterruptIfRunning);
}
