/*
 * Maps integer result codes, such as those in account-add broadcasts, to named results, with
 * UNKNOWN for any value not listed.
 */
package com.welririo.client.samsung;

import android.util.SparseArray;

public enum ResultCode {
    // Unknown Result
    UNKNOWN(-1),

    SUCCESS(0),

    OPERATION_FAILED(1),

    AUTHENTICATION_ERROR(2),

    IO_ERROR(3),

    UNSUPPORTED_SECURITY_POLICY(4),

    UNSUPPORTED_PROTOCOL_VERSION(5),

    GENERAL_SECURITY_ERROR(6),

    DATABASE_SAVING_ERROR(7),

    //Other exception error Result
    OTHER_ERROR(8);

    /**
     * Filled once in the static block below, after all constants exist, keyed by each constant's
     * value.
     */
    private static SparseArray<ResultCode> CODES_BY_VALUE = new SparseArray<ResultCode>();

    static {
        for (ResultCode codeType : ResultCode.values()) {
            CODES_BY_VALUE.put(codeType.value, codeType);
        }
    }

    private int value;

    ResultCode(int value) {
        this.value = value;
    }

    /**
     * For example, 4 gives UNSUPPORTED_SECURITY_POLICY and 42 gives UNKNOWN.
     */
    public static ResultCode fromValue(int value) {
        return CODES_BY_VALUE.get(value, UNKNOWN);
    }
}
