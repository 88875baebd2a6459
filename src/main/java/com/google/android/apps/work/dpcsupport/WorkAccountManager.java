/*
 * Enables the work authenticator and adds or removes the work account through WorkAccountClient.
 * Each operation is tried up to five times, with a one-second sleep after each unsuccessful
 * attempt. Every attempt blocks on its Task through awaitTask for up to 5 s, or 20 s when adding.
 * Tasks.await rejects calls on the main thread, so these methods must run on a background thread.
 * Existing accounts of type com.google.work are looked up through AccountManager.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.auth.account.WorkAccountClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class WorkAccountManager {

    private static final long POLL_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1);

    private final WorkAccountClient authClient;
    private AccountManager accountManager;

    WorkAccountManager(Context context) {
        authClient = WorkAccount.getClient(context);
        this.accountManager = AccountManager.get(context);
    }

    /**
     * Each attempt waits up to 5 s and then sleeps 1 s, so all five attempts take about 30 s at
     * most. The method returns quietly even when every attempt fails, leaving the caller to check
     * the result some other way.
     */
    void enableAuthenticator() {
        for (int i = 0; i < 5; ++i) {
            Log.i("dpcsupport", String.format("Enabling work authenticator, attempt %d", i));
            Task<Void> task = authClient.setWorkAuthenticatorEnabled(true);
            awaitTask(task, 5);
            if (task.isSuccessful()) {
                return;
            }
            SystemClock.sleep(POLL_INTERVAL_MILLIS);
        }
    }

    Account addAccount(String email) {
        // At most one account of this type is allowed, so an existing account makes this return
        // null without calling the client.
        if (findWorkAccount() != null) {
            Log.e("dpcsupport", "Trying to add another Managed Google Play Account");
            return null;
        }

        // A worst case of five attempts at 20 s plus 1 s each is about 105 s before null is
        // returned.
        for (int i = 0; i < 5; ++i) {
            Log.i("dpcsupport", String.format("Adding work account, attempt %d", i));
            Task<Account> task = authClient.addWorkAccount(email);
            awaitTask(task, 20);
            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                // The account may exist even though the task did not succeed.
                Account account = findWorkAccount();
                if (account != null) {
                    Log.i("dpcsupport", String.format("Work account is found: %s", account));
                    return account;
                }
            }
            SystemClock.sleep(POLL_INTERVAL_MILLIS);
        }
        return null;
    }

    /**
     * Returns true on the first successful attempt and false after five failures, about 30 s in
     * the worst case.
     */
    boolean removeAccount(final Account account) {
        for (int i = 0; i < 5; ++i) {
            Log.i("dpcsupport", String.format("Removing work account %s, attempt %d", account.name, i));
            final Task<Void> task = authClient.removeWorkAccount(account);
            awaitTask(task, 5);
            if (task.isSuccessful()) {
                return true;
            }
            SystemClock.sleep(POLL_INTERVAL_MILLIS);
        }
        return false;
    }

    /**
     * Failures are logged rather than thrown, so callers must check task.isSuccessful. After a
     * timeout the task may still be pending, and it then counts as unsuccessful.
     */
    private void awaitTask(Task<?> task, int timeoutSeconds) {
        try {
            Tasks.await(task, timeoutSeconds, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                // The interrupt flag is restored so code later on this thread can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            Log.e("dpcsupport", "Attempt failed with ", e);
        }
    }

    private Account findWorkAccount() {
        Account[] accounts =
                accountManager.getAccountsByType("com.google.work");
        // Returns the first account of the type, or null when none exist.
        return accounts == null || accounts.length == 0 ? null : accounts[0];
    }
}
