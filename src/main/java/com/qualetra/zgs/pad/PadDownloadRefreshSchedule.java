package com.qualetra.zgs.pad;

/**
 * Coalesces scheduled status polls so that no second request is queued while
 * an earlier one is still outstanding.
 */
final class PadDownloadRefreshSchedule {
	private boolean pending;

	/**
	 * Returns true only when the caller should post a poll. While one is outstanding, later calls
	 * return false until consume() or cancel().
	 */
	boolean schedule() {
		if (pending) {
			return false;
		}
		pending = true;
		return true;
	}

	void consume() {
		pending = false;
	}

	void cancel() {
		pending = false;
	}
}
