package com.qualetra.zgs.pad;

/**
 * Keeps the observable delivery phases monotonic.
 *
 * Percentages never move backward, and once the transfer phase has been
 * observed the download phase counts as complete.
 */
final class PadDeliveryProgressTracker {
	private boolean transferPhaseStarted;
	private int highestDownloadPercentage;
	private int highestTransferPercentage;

	void observe(int downloadPercentage, int transferPercentage, boolean transferringNow) {
		// Each value is clamped before the max, so a bad report cannot stick. Reports of 40, 35
		// and 120 leave 40, 40 and then 100.
		highestDownloadPercentage = Math.max(
			highestDownloadPercentage,
			clampPercentage(downloadPercentage)
		);
		highestTransferPercentage = Math.max(
			highestTransferPercentage,
			clampPercentage(transferPercentage)
		);
		if (transferringNow) {
			transferPhaseStarted = true;
			// Transfer implies the download finished, so download is forced to 100 even if its
			// last report was lower.
			highestDownloadPercentage = 100;
		}
	}

	boolean transferPhaseStarted() {
		return transferPhaseStarted;
	}

	int downloadPercentage() {
		return highestDownloadPercentage;
	}

	int transferPercentage() {
		return highestTransferPercentage;
	}

	/**
	 * This is the only way the recorded percentages can decrease.
	 */
	void reset() {
		transferPhaseStarted = false;
		highestDownloadPercentage = 0;
		highestTransferPercentage = 0;
	}

	private static int clampPercentage(int value) {
		return Math.max(0, Math.min(100, value));
	}
}
