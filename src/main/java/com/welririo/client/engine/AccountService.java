/*
 * Bound service that exposes an account authenticator to the system account framework. The
 * authenticator is built in onCreate, and onBind returns its binder; the platform calls onBind
 * only after onCreate, so the field is set by then. The inner authenticator throws
 * UnsupportedOperationException for editing properties, getting tokens and token labels, updating
 * credentials and feature queries, while adding an account or confirming credentials returns null.
 */
package com.welririo.client.engine;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Service for account management.
 */
public class AccountService extends Service
{
	/**
	 * Created once per service instance in onCreate and shared by every bind.
	 */
	private AccountAuthenticator authenticator;

	@Override
	public void onCreate()
	{
		Log.d("AccountService", "onCreate()");
		this.authenticator = new AccountAuthenticator(this);
	}

	@Override
	public void onDestroy()
	{
		Log.d("AccountService", "onDestroy()");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d("AccountService", "onBind()");

		// Every client binding gets the same binder, backed by the single authenticator instance.
		return this.authenticator.getIBinder();
	}

	/**
	 * Minimal authenticator; most account operations are unsupported.
	 */
	private class AccountAuthenticator extends AbstractAccountAuthenticator
	{
		private AccountAuthenticator(Context context)
		{
			super(context);
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
		{
			// Returns null without throwing, unlike the unsupported operations above;
			// confirmCredentials below does the same.
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
		{
			return null;
		}
	}
}
