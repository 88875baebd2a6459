/*
 * Builds a new SAFE-backed Exchange or email account adapter for the given context on each call.
 */
package com.welririo.client.samsung.accounts;

import android.content.Context;

public final class AccountAdapterFactory {
    public static ExchangeAccountOps createExchangeAccountOps(final Context context) {
        return new ExchangeAccountAdapter(context);
    }

    public static EmailAccountOps createEmailAccountOps(final Context context) {
        return new EmailAccountAdapter(context);
    }
}
