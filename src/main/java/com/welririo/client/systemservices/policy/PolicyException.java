/*
 * Checked failure raised when a policy cannot be applied or removed. It carries an ErrorType whose
 * numeric code is stored as the deployment record's error code.
 */
package com.welririo.client.systemservices.policy;

import android.util.SparseArray;

public class PolicyException extends Exception {

	private ErrorType reason;

	public PolicyException(String aMessage, ErrorType aReason) {
		super(aMessage);

		reason = aReason;
	}

	public ErrorType getReason() {
		return reason;
	}

	public enum ErrorType {

		FEATURE_NOT_SUPPORTED(1), ADMIN_DISABLED(2), SAFE_NOT_SUPPORTED(3), OTHER(4);

		private static SparseArray<ErrorType> byCode = new SparseArray<>();

		private int code;

		ErrorType(int aCode) {
			code = aCode;
		}

		public int getCode() {
			return code;
		}

		static {
			// byCode is declared before this block, so it exists when the block fills it with each
			// constant keyed by its code.
			for (ErrorType type : values()) {
				byCode.put(type.code, type);
			}
		}
	}
}
