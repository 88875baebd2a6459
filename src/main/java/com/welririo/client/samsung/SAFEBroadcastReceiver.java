/*
 * Routes device-management broadcasts by action. Exchange and e-mail account add results go to the
 * SafeManager account handlers only when the result is SUCCESS and the needed extras are present,
 * else a warning is logged; a license status broadcast logs its extras, denies admin removal for
 * this client's package and then syncs the client. Other actions are ignored.
 */
package com.welririo.client.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

public class SAFEBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ArmLogger.verbose("SAFEBroadcastReceiver", "onReceive(), intent action: " + intent.getAction());

        // common.ServiceException and ServiceException from the account managers are logged and swallowed,
        // so onReceive does not rethrow them.
        try {
            // Comparing from the literal keeps a null action from throwing; it simply matches
            // nothing.
            if ("edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT".equals(intent.getAction())) {
                handleExchangeAccountAddResult(intent.getExtras());
            } else if ("edm.intent.action.EMAIL_ACCOUNT_ADD_RESULT".equals(intent.getAction())) {
                handleEmailAccountAddedResult(intent.getExtras());
            } else if ("edm.intent.action.license.status".equals(intent.getAction())) {
                ArmLogger.debug("SAFEBroadcastReceiver", "SAFE enabled, collecting new inventory");
                Bundle bundle = intent.getExtras();
                // getExtras() may be null, and each value is logged with its class name, or null
                // when the value is null.
                if (bundle != null) {
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        ArmLogger.debug("SAFEBroadcastReceiver", String.format("%s %s (%s)", key, value, value == null ? null : value.getClass().getName()));
                    }
                }
                // Sync is enabled for the "com.welririo.client.v2" account before syncClient runs.
                SafeManager.applicationPolicy().setAdminRemovalDenied(true, "com.welririo.client.v2");
                // Reached only if setAdminRemovalDenied did not throw; an exception jumps to the
                // catch and the sync is skipped.
                Utils.syncClient();
            }
        } catch (com.welririo.common.ServiceException | ServiceException e) {
            ArmLogger.warn("SAFEBroadcastReceiver", e);
        }
    }

    private void handleExchangeAccountAddResult(Bundle aExtras) throws com.welririo.common.ServiceException, ServiceException {
        ArmLogger.verbose("SAFEBroadcastReceiver", "handleExchangeAccountAddResult()");
        // A missing result extra reads as 0, which maps to SUCCESS, so the containsKey checks are
        // what stop a call with incomplete data.
        ResultCode resultCode = ResultCode.fromValue(aExtras.getInt("result"));

        if (resultCode == ResultCode.SUCCESS &&
                aExtras.containsKey("email_id") &&
                aExtras.containsKey("account_id")) {

            // account_id is read as a long and passed first, email_id second.
            SafeManager.exchangeAccounts().updateEmailAccount(
                    aExtras.getLong("account_id"),
                    aExtras.getString("email_id"));
        } else {
            ArmLogger.warn("SAFEBroadcastReceiver", "handleExchangeAccountAddResult() account adding failed, result=" + resultCode);
        }
    }

    private void handleEmailAccountAddedResult(Bundle aExtras) throws com.welririo.common.ServiceException, ServiceException {
        ArmLogger.verbose("SAFEBroadcastReceiver", "handleEmailAccountAddedResult()");
        // Same result decoding as the Exchange handler; this path needs four extras instead of
        // two.
        ResultCode resultCode = ResultCode.fromValue(aExtras.getInt("result"));

        if (resultCode == ResultCode.SUCCESS &&
                aExtras.containsKey("email_id") &&
                aExtras.containsKey("account_id") &&
                aExtras.containsKey("receive_host") &&
                aExtras.containsKey("protocol")) {

            // Extras go in positionally: account_id, email_id, receive_host, then protocol.
            SafeManager.emailAccounts().addExchangeAccount(
                    aExtras.getLong("account_id"),
                    aExtras.getString("email_id"),
                    aExtras.getString("receive_host"),
                    aExtras.getString("protocol"));
        } else {
            ArmLogger.warn("SAFEBroadcastReceiver", "handleEmailAccountAddedResult() account adding failed, result=" + resultCode);
        }
    }
}
