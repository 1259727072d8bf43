package com.qualetra.zgs.pad;

/**
 * Tracks whether a confirmation failure requires a visible retry and whether a
 * reconciliation of that failure is still pending.
 */
final class PadConfirmationRetryGuard {
	private boolean retryRequired;
	private boolean reconciliationPending;

	void requireRetry() {
		retryRequired = true;
	}

	/**
	 * Retrying also abandons any reconciliation still pending.
	 */
	void retry() {
		retryRequired = false;
		reconciliationPending = false;
	}

	void beginReconciliation() {
		reconciliationPending = true;
	}

	/**
	 * Returns true only for the first completion after beginReconciliation(). Later calls return
	 * false until reconciliation begins again.
	 */
	boolean completeReconciliation() {
		if (!reconciliationPending) {
			return false;
		}
		reconciliationPending = false;
		return true;
	}

	/**
	 * Only a pending reconciliation turns into a required retry. Without one, this call does
	 * nothing.
	 */
	void failReconciliation() {
		if (reconciliationPending) {
			reconciliationPending = false;
			retryRequired = true;
		}
	}

	/**
	 * Returns whether the failure handler should remain visually suppressed.  A
	 * non-confirmation observation releases the guard.
	 */
	boolean shouldSuppress(boolean requiresConfirmation) {
		if (!requiresConfirmation) {
			retryRequired = false;
		}
		return retryRequired;
	}

	boolean isRetryRequired() {
		return retryRequired;
	}

	boolean isReconciliationPending() {
		return reconciliationPending;
	}

	void clear() {
		retryRequired = false;
		reconciliationPending = false;
	}
}
