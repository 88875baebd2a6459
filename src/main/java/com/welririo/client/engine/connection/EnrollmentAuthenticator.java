/*
 * Checks enrollment credentials against the discovery service in the background and, on success,
 * stores the keys it returns. authenticate starts an AsyncTask whose background step sends a GET
 * carrying the Base64-encoded user:password. For a 200 reply it passes the response headers to
 * parseAndSaveHeaders, which writes them through one settings editor. The resulting code then
 * reaches the caller's AuthenticationCallback in the task's post-execute step, which AsyncTask
 * runs on the main thread.
 */
package com.welririo.client.engine.connection;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welririo.client.settings.SettingsStore;
import com.welririo.common.Constants.ResultCode;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.spongycastle.util.encoders.Base64;

public class EnrollmentAuthenticator implements Authenticator {

	private class AuthenticationTask extends AsyncTask<String, Void, ResultCode> {

		/**
		 * Set once per task, so each authenticate call reports to its own callback.
		 */
		private AuthenticationCallback listener;

		private AuthenticationTask(AuthenticationCallback aListener) {
			listener = aListener;
		}

		@Override
		protected ResultCode doInBackground(String... params) {
			// Runs off the main thread, so the blocking network call here does not stall the UI.
			return doAuthenticate(params);
		}

		@Override
		protected void onPostExecute(ResultCode aResult) {
			notifyResult(aResult);
		}

		/**
		 * params must hold the user name and then the password, in the order authenticate passes
		 * them to execute.
		 */
		protected ResultCode doAuthenticate(String... params) {
			String userName = params[0];
			String password = params[1];
			// The default stands unless a case below replaces it, so a non-200, non-403 status, a
			// 200 missing a required header, or an IOException all return OTHER_ERROR.
			ResultCode result = ResultCode.OTHER_ERROR;
			String authString = userName + ":" + password;
			HttpsURLConnection connection = null;
			try {
				String discoveryServiceUrl = Utils.getDiscoveryUrl();
				ArmLogger.debug(TAG, "authenticate(), using discovery service URL " + discoveryServiceUrl);
				connection = (HttpsURLConnection) new URL(discoveryServiceUrl).openConnection();
				connection.setRequestMethod("GET");
				// For user a and password b the value is the Base64 of "a:b", which is "YTpi";
				// getBytes uses the platform default charset.
				connection.addRequestProperty("Credentials", Base64.toBase64String(authString.getBytes()));
				int responseStatus = connection.getResponseCode();
				ArmLogger.debug(TAG, "authenticate(), response status code " + responseStatus);
				if (responseStatus == HttpURLConnection.HTTP_OK
						&& parseAndSaveHeaders(connection.getHeaderField("EnrollmentKey"),
								connection.getHeaderField("InstanceGuid"),
								connection.getHeaderField("RegistrationKey"),
								connection.getHeaderField("Android-DeviceAdminNeeded"),
								connection.getHeaderField("Android-CompanyName"))) {
					result = ResultCode.OK;
				} else if (responseStatus == HttpURLConnection.HTTP_FORBIDDEN) {
					result = ResultCode.FAILED;
				}
			} catch (IOException e) {
				ArmLogger.warn(TAG, e, "Error when authenticating enrollment credentials");
			} finally {
				if (connection != null) {
					// Runs after both success and an IOException, so the connection is released
					// either way.
					connection.disconnect();
				}
			}
			ArmLogger.debug(TAG, "authenticate(), returning result code " + result);
			return result;
		}

		protected void notifyResult(ResultCode aResult) {
			listener.authenticationComplete(aResult);
		}

		/**
		 * Nothing is stored unless the enrollment key, instance GUID and registration key are all
		 * non-empty. When they are, the two optional values are written only if their headers are
		 * present, and every change goes through a single editor that apply finishes.
		 */
		private boolean parseAndSaveHeaders(String aEnrollmentKey, String aSiteIdentifier, String aRegistrationKey,
				String aDeviceAdminNeeded, String aCompanyNameB64) {
			// Key values are masked so they do not end up in the log
			ArmLogger.verbose(TAG, "AuthenticationTask#parseAndSaveHeaders(), aEnrollmentKey="
					+ (TextUtils.isEmpty(aEnrollmentKey) ? aEnrollmentKey : "*****")
					+ ", aSiteIdentifier=" + aSiteIdentifier + ", aRegistrationKey="
					+ (TextUtils.isEmpty(aRegistrationKey) ? aRegistrationKey : "*****"),
					", aDeviceAdminNeeded=" + aDeviceAdminNeeded, "aCompanyNameB64=" + aCompanyNameB64);
			boolean success = !TextUtils.isEmpty(aEnrollmentKey) && !TextUtils.isEmpty(aSiteIdentifier)
					&& !TextUtils.isEmpty(aRegistrationKey);
			if (success) {
				SettingsStore.Editor editor = ServiceLocator.getSettings().edit();
				editor.putEnrollmentKey(aEnrollmentKey).putServerGuid(aSiteIdentifier)
						.putRegistrationKey(Base64.decode(aRegistrationKey));
				if (!TextUtils.isEmpty(aDeviceAdminNeeded))
					editor.putDeviceAdminEnabled(Boolean.parseBoolean(aDeviceAdminNeeded));
				if (!TextUtils.isEmpty(aCompanyNameB64))
					editor.putCompanyName(decodeCompanyName(aCompanyNameB64));
				editor.apply();
			}
			ArmLogger.debug(TAG, "AuthenticationTask#parseAndSaveHeaders(), success=" + success);
			return success;
		}

		/**
		 * Decodes the Base64 header and reads the bytes as UTF-8, returning null if that encoding
		 * is rejected; the caller then stores that null.
		 */
		private String decodeCompanyName(String aCompanyNameB64) {
			String result = null;
			try {
				result = new String(Base64.decode(aCompanyNameB64), "UTF-8");
				ArmLogger.debug(TAG, "decodeCompanyName(), decoded: " + result);
			} catch (UnsupportedEncodingException e) {
				ArmLogger.warn(TAG, e, "decodeCompanyName(), faild to decode company name");
			}
			return result;
		}
	}

	private static final String TAG = EnrollmentAuthenticator.class.getSimpleName();

	@Override
	public void authenticate(AuthenticationCallback aListener, String aUserName, String aPassword) {
		ArmLogger.debug(TAG, "authenticate(), aUserName=" + aUserName);
		// Returns at once; the callback fires later from onPostExecute.
		new AuthenticationTask(aListener).execute(aUserName, aPassword);
	}
}
