/*
 * Maps Play Asset Delivery pack statuses and error codes to the decisions a download flow needs.
 * These cover whether a request is still in progress, whether a pack must be fetched, whether a
 * stalled download may be canceled or refetched, and which string resource explains a failure. All
 * methods are static and hold no state. An error code of 0 stands for no code found.
 */
package com.qualetra.zgs.pad;

import com.qualetra.zgs.R;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

final class PadAssetPackPolicy {
	private static final int PLAY_STORE_NOT_FOUND_ERROR_CODE = -11;

	private PadAssetPackPolicy() {}

	/**
	 * A pending confirmation or Wi-Fi wait keeps the request pending even when the status alone
	 * would not.
	 */
	static boolean keepsRequestPending(int status, boolean confirmationNeededOrWaiting) {
		return confirmationNeededOrWaiting || keepsRequestPending(status);
	}

	/**
	 * Walks the cause chain for the first AssetPackException and returns its code. It stops after
	 * 32 links so a cyclic chain cannot loop forever, and returns 0 for null or when none is
	 * found.
	 */
	static int findErrorCode(Throwable throwable) {
		Throwable cursor = throwable;
		for (int depth = 0; cursor != null && depth < 32; depth++) {
			if (cursor instanceof AssetPackException) {
				return ((AssetPackException) cursor).getErrorCode();
			}
			cursor = cursor.getCause();
		}
		return 0;
	}

	/**
	 * Cancel applies only to in-flight states and refetch only to COMPLETED, so for any status at
	 * most one stall-retry action applies.
	 */
	static boolean canCancelForStallRetry(int status) {
		return status == AssetPackStatus.PENDING
			|| status == AssetPackStatus.DOWNLOADING
			|| status == AssetPackStatus.TRANSFERRING;
	}

	static boolean canRefetchForStallRetry(int status) {
		return status == AssetPackStatus.COMPLETED;
	}

	/**
	 * Any unmatched code, including 0, falls back to the unknown-error string.
	 */
	static int errorReasonResource(int errorCode) {
		switch (errorCode) {
			case AssetPackErrorCode.APP_UNAVAILABLE:
				return R.string.pad_error_app_unavailable;
			case AssetPackErrorCode.PACK_UNAVAILABLE:
				return R.string.pad_error_pack_unavailable;
			case AssetPackErrorCode.INVALID_REQUEST:
				return R.string.pad_error_invalid_request;
			case AssetPackErrorCode.DOWNLOAD_NOT_FOUND:
				return R.string.pad_error_download_not_found;
			case AssetPackErrorCode.API_NOT_AVAILABLE:
				return R.string.pad_error_api_not_available;
			case AssetPackErrorCode.ACCESS_DENIED:
				return R.string.pad_error_access_denied;
			case AssetPackErrorCode.NETWORK_ERROR:
				return R.string.pad_error_network;
			case AssetPackErrorCode.APP_NOT_OWNED:
				return R.string.pad_error_app_not_owned;
			case AssetPackErrorCode.INSUFFICIENT_STORAGE:
				return R.string.pad_error_insufficient_storage;
			case AssetPackErrorCode.INTERNAL_ERROR:
				return R.string.pad_error_internal;
			case AssetPackErrorCode.CONFIRMATION_NOT_REQUIRED:
				return R.string.pad_error_confirmation_not_required;
			case AssetPackErrorCode.UNRECOGNIZED_INSTALLATION:
				return R.string.pad_error_unrecognized_installation;
			case PLAY_STORE_NOT_FOUND_ERROR_CODE:
				return R.string.pad_error_play_store_not_found;
			default:
				return R.string.pad_error_unknown;
		}
	}

	/**
	 * Ranks a failure for display. Failures with an error code outrank plain
	 * failures, and FAILED outranks CANCELED; other statuses return -1.
	 */
	static int failurePriority(int failureStatus, int errorCode) {
		final boolean failed = failureStatus == AssetPackStatus.FAILED
			|| failureStatus == AssetPackStatus.CANCELED;
		if (!failed) {
			return -1;
		}
		// A FAILED status with a nonzero code ranks 4, and a CANCELED status with no code ranks 1,
		// so a coded failure outranks a plain one.
		if (errorCode != 0) {
			return failureStatus == AssetPackStatus.FAILED ? 4 : 3;
		}
		return failureStatus == AssetPackStatus.FAILED ? 2 : 1;
	}

	static boolean keepsRequestPending(int status) {
		return status == AssetPackStatus.PENDING
			|| status == AssetPackStatus.DOWNLOADING
			|| status == AssetPackStatus.TRANSFERRING
			|| status == AssetPackStatus.WAITING_FOR_WIFI
			|| status == AssetPackStatus.REQUIRES_USER_CONFIRMATION;
	}

	/**
	 * FAILED and CANCELED count as needing a fetch, so a failed pack is requested again.
	 */
	static boolean needsFetch(int status) {
		return status == AssetPackStatus.NOT_INSTALLED
			|| status == AssetPackStatus.UNKNOWN
			|| status == AssetPackStatus.FAILED
			|| status == AssetPackStatus.CANCELED;
	}

	/**
	 * Returns 0, meaning no resource, when an error code is present, since errorReasonResource
	 * supplies the reason for coded failures.
	 */
	static int plainFailureMessageResource(int failureStatus, int errorCode) {
		if (errorCode != 0) {
			return 0;
		}
		return failureStatus == AssetPackStatus.CANCELED
			? R.string.pad_download_canceled
			: R.string.pad_download_failed;
	}

	static boolean shouldReconcileConfirmationFailure(int errorCode) {
		return errorCode == AssetPackErrorCode.CONFIRMATION_NOT_REQUIRED;
	}

	/**
	 * Unlike keepsRequestPending, includes COMPLETED and leaves out WAITING_FOR_WIFI and
	 * REQUIRES_USER_CONFIRMATION.
	 */
	static boolean shouldRefreshWhileMissing(int status) {
		return status == AssetPackStatus.PENDING
			|| status == AssetPackStatus.DOWNLOADING
			|| status == AssetPackStatus.TRANSFERRING
			|| status == AssetPackStatus.COMPLETED;
	}
}
