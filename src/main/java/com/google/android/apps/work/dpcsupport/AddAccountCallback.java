package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public abstract class AddAccountCallback {
    /** Reasons an account could not be added. */
    public enum AddAccountError {
        EMPTY_TOKEN,
        EXCEPTION_ADDING_ACCOUNT,
        FAILED_PRECONDITION
    }

    /**
     * Called when an account has been successfully added.
     */
    public abstract void onSuccess(Account account, String accountToken);

    /**
     * Called if the account addition fails.
     */
    public abstract void onFailure(AddAccountError error);
}
