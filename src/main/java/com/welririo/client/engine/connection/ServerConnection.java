/*
 * Posts client messages to one server URL and turns the replies into Message objects. sendMessage
 * first refuses to send while roaming is disallowed, then raises a static, class-locked request
 * counter and the stored syncing flag. That flag is cleared only when the last overlapping request
 * ends. Each request is serialized to UTF-8 once; addAuthenticationHeaders signs those same bytes
 * with HMAC-SHA256 or RSA, device identity headers are added, and the bytes are written as the
 * POST body. A 200 reply with a body is parsed and wrapped using its response headers, while other
 * codes and IO failures surface as ConnectionException.
 */
package com.welririo.client.engine.connection;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.welririo.client.engine.action.DeploymentStatus;
import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.app.MessageException;
import com.welririo.client.engine.app.MessageFactory;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.settings.SettingsStore;
import com.welririo.common.Constants.MessageType;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.UUID;

import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.macs.HMac;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * Sends client messages to the server. Opens the network connection and pushes
 * the XML message to output stream. Then waits for the server to send a
 * response and if any is received, constructs the response message from XML and
 * returns the message.
 */
class ServerConnection {



	/**
	 * Needed for the roaming check and for reading the device identity values sent as headers.
	 */
	private Context context;

	/**
	 * Parsed once here; every request from this instance posts to it.
	 */
	private URL serverUrl;

	/**
	 * Effectively a reference counter for signalling if some network requests
	 * are ongoing.
	 */
	private static volatile int activeRequests = 0;

	public ServerConnection(Context aContext, String aServerUrl) {
		context = aContext;
		try {
			serverUrl = new URL(aServerUrl);
		} catch (MalformedURLException e) {
			// The MalformedURLException is not attached as the cause.
			throw new IllegalArgumentException("Invalid server URL: " + aServerUrl);
		}
	}

	/**
	 * Returns null both when roaming blocks the send and when the server answers 200 with an empty
	 * body. Non-200 codes and IO failures throw ConnectionException, and in every case the finally
	 * block still lowers the counter once the send began.
	 */
	Message sendMessage(CloneableMessage aMessage) throws ConnectionException {
		Message response = null;
		if (!ServiceLocator.getSettings().isRoamingAllowed() && Utils.isRoamingOnMobile(context)) {
			ArmLogger.info(getClass().getSimpleName(), "Device is roaming and connections are not allowed while roaming. Message " + aMessage.getType() + " not delivered.");
		} else {
			ArmLogger.info(getClass().getSimpleName(), "sendMessage(), request type: " + aMessage.getType());
			try {
				// Volatile does not make += atomic, so the increment and the flag write share the
				// class lock with the decrement below, keeping flag writes in counter order.
				synchronized (ServerConnection.class) {
					activeRequests += 1;
					ServiceLocator.getSettings().edit().putSyncing(true).apply();
				}
				HttpURLConnection connection = openPostConnection(serverUrl);
				response = sendRequest(connection, aMessage);
				// A flagged response triggers a Firebase token refresh before the response is
				// returned.
				if (response != null && response.isFlag()) {
					ArmLogger.debug(getClass().getSimpleName(), "Firebase re-registration requested");
					Utils.refreshFirebaseToken();
				}
				ArmLogger.info(getClass().getSimpleName(), "sendMessage(), response type: "
						+ (response != null ? response.getType() : null));
			} catch (IOException e) {
				ArmLogger.warn(getClass().getSimpleName(), e);
				throw new ConnectionException(ConnectionException.ErrorType.NETWORK_ERROR,
						"IO exception occured when opening connection or transfering message");
			} finally {
				synchronized (ServerConnection.class) {
					// With two overlapping sends the counter goes 0, 1, 2; the first to finish
					// leaves 1 and syncing stays true, and only the second, reaching 0, clears it.
					if (--activeRequests == 0) {
						ServiceLocator.getSettings().edit().putSyncing(false).apply();
					}
				}
			}
		}
		return response;
	}

	private HttpURLConnection openPostConnection(URL aUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) aUrl.openConnection();
		connection.setRequestMethod("POST");
		// Connecting and reading the response are each bounded, at 30 seconds.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		connection.setDoOutput(true);
		return connection;
	}

	private Message sendRequest(HttpURLConnection aConnection, CloneableMessage aClientMessage)
			throws ConnectionException {
		try {
			// Deployment status reports reuse their own identifier as the request ID, while every
			// other message gets a fresh random UUID on each send.
			String requestId = aClientMessage instanceof DeploymentStatus ? ((DeploymentStatus) aClientMessage)
					.getIdentifier() : UUID.randomUUID().toString();
			// The body is serialized once, and the same bytes are both signed and written, so the
			// signature covers exactly what is sent.
			byte[] raw = ServiceLocator.getMessageSerializer().serialize(aClientMessage).getBytes("UTF-8");
			ArmLogger.debug(getClass().getSimpleName(), "Sending message, length=" + raw.length);
			// Headers must be added before sendRawMessage opens the output stream, because
			// HttpURLConnection rejects request properties once connected.
			addRequestHeaders(raw, aConnection, aClientMessage.getType(), requestId);
			return sendRawMessage(aConnection, raw);
		} catch (MessageException e) {
			throw new ConnectionException(ConnectionException.ErrorType.OTHER,
					"Failed to convert client message to XML");
		} catch (IOException e) {
			throw new ConnectionException(ConnectionException.ErrorType.NETWORK_ERROR,
					"An IO error occured while connecting to server");
		}
	}

	@SuppressWarnings("resource")
	private Message sendRawMessage(HttpURLConnection aConnection, byte[] aRequestMessage) throws ConnectionException {
		try {
			// The greedy pattern masks everything between <Value> and </Value> inside a
			// PasswordToken. For example, <PasswordToken><Value>abc</Value></PasswordToken> is
			// logged as <PasswordToken><Value>*****</Value></PasswordToken>.
			ArmLogger.debug(getClass().getSimpleName(), "sendRawMessage(), message="
					+ new String(aRequestMessage).replaceAll("(<PasswordToken>.*<Value>).*(</Value></PasswordToken>)",
							"$1*****$2"));
			DataOutputStream os = new DataOutputStream(aConnection.getOutputStream());
			os.write(aRequestMessage);
			os.flush();
			os.close();
			int statusCode = aConnection.getResponseCode();
			// Only exactly 200 counts as success; any other code, even another 2xx, throws
			// INVALID_HTTP_RESPONSE_CODE.
			if (statusCode != 200) {
				ArmLogger.verbose(getClass().getSimpleName(), "Got error response, responseCode=" + statusCode);
				ArmLogger.debug(getClass().getSimpleName(), "Error response: " + aConnection.getResponseMessage());
				throw new ConnectionException(ConnectionException.ErrorType.INVALID_HTTP_RESPONSE_CODE,
						"Server responded with HTTP code " + statusCode);
			} else {
				byte[] responseRaw = readFully(aConnection.getInputStream());
				// An empty body skips parsing and falls through to the final return null.
				if (responseRaw.length > 0) {
					ArmLogger.verbose(getClass().getSimpleName(), "Raw response: %s", new String(responseRaw));
					InputStream parseStream = new ByteArrayInputStream(responseRaw);
					MessageNode responseRoot = ServiceLocator.getMessageParser().parse(parseStream);
					parseStream.close();
					// Type, forced re-registration flag and request ID come from response headers;
					// a missing registration header parses as false.
					Message responseMessage = MessageFactory.create(
							aConnection.getHeaderField("Android-MessageType"),
							Boolean.parseBoolean(aConnection.getHeaderField("Android-GCMRegistrationForced")),
							responseRoot, aConnection.getHeaderField("Android-RequestID"));
					ArmLogger.verbose(getClass().getSimpleName(), "Parsed message:\n%s", responseMessage);
					return responseMessage;
				}
			}
		} catch (IOException e) {
			ArmLogger.warn(getClass().getSimpleName(), e);
			throw new ConnectionException(ConnectionException.ErrorType.NETWORK_ERROR, "IO error during network connection");
		}
        return null;
    }

	/**
	 * Reads 1024-byte chunks until read returns -1 and gathers the whole body in memory; it does
	 * not close the input stream.
	 */
	private byte[] readFully(InputStream aInput) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] temp = new byte[1024];
		int length;
		while ((length = aInput.read(temp, 0, temp.length)) != -1)
			buffer.write(temp, 0, length);
		buffer.flush();
		byte[] result = buffer.toByteArray();
		buffer.close();
		return result;
	}

	private void addRequestHeaders(byte[] aRequestMessage, HttpURLConnection aConnection, MessageType aMessageType,
			String aRequestId) throws UnsupportedEncodingException {
		SettingsStore settings = ServiceLocator.getSettings();
		addAuthenticationHeaders(aMessageType, aRequestMessage, aConnection);
		if (!TextUtils.isEmpty(settings.getClientGuid())) {
			aConnection.addRequestProperty("Android-ClientGUID", settings.getClientGuid());
		}
		String gcmToken = Utils.getFirebaseToken();
		if (!TextUtils.isEmpty(gcmToken)) {
			aConnection.addRequestProperty("Android-GCMRegistrationID", gcmToken);
		}
		if(!TextUtils.isEmpty(settings.getSafeMoveRegistrationId())) {
			aConnection.addRequestProperty("Android-SafeMoveRegistrationID", settings.getSafeMoveRegistrationId());
		}
		if (!TextUtils.isEmpty(settings.getCompanyName())) {
			// Company name goes out as UTF-8 bytes in Base64 without line wrapping, the same form
			// the enrollment step decodes.
			aConnection.addRequestProperty("Android-CompanyName",
					Base64.encodeToString(settings.getCompanyName().getBytes("UTF8"), Base64.NO_WRAP));
		}
		String localIp = NetworkAddressHelper.getLocalIpAddress();
		aConnection.addRequestProperty("Android-LocalIP", TextUtils.isEmpty(localIp) ? "0.0.0.0" : localIp);
		aConnection.addRequestProperty("Android-RequestID", aRequestId);
		aConnection.addRequestProperty("Android-MessageType", aMessageType.getValue());
		aConnection.addRequestProperty("Android-ClientVersion", Utils.getVersionName(context));
		aConnection.addRequestProperty("Android-ClientBuild", String.valueOf(Utils.getVersionCode(context)));
		String imei = Utils.readImei(context);
		if (!TextUtils.isEmpty(imei)) {
			aConnection.addRequestProperty("Android-IMEI", imei);
		}
		String wiFiMac = Utils.getWifiMacAddress(context);
		if (!TextUtils.isEmpty(wiFiMac)) {
			aConnection.addRequestProperty("Android-WiFiMAC", wiFiMac);
		}
		String deviceId = Utils.getAndroidId(context);
		if (!TextUtils.isEmpty(deviceId)) {
			aConnection.addRequestProperty("Android-ID", deviceId);
		}
		String serialNumber = Utils.getSerialNumber(context);
		if (!TextUtils.isEmpty(serialNumber)) {
			aConnection.addRequestProperty("Android-SerialNumber", serialNumber);
		}
        if(Utils.hasWorkAccount(context)) {
            String gsfId = Utils.getGsfAndroidId(context);
            if(!TextUtils.isEmpty(gsfId)) {
                aConnection.addRequestProperty("Android-GSFAndroidID", gsfId);
            }
        }
		aConnection.addRequestProperty("Android-DeviceOwnerType", Utils.getOwnerType(context).getValue());
	}

	/**
	 * Picks the key by phase. RENEW_KEY uses an RSA signature from the stored private key with the
	 * client GUID. Otherwise a stored symmetric key gives HMAC with the client GUID, and failing
	 * that the registration key gives HMAC with the enrollment key. A null signature adds no auth
	 * headers, and the request is still sent.
	 */
	private void addAuthenticationHeaders(MessageType aMessageType, byte[] aBody, HttpURLConnection aConnection) {
		SettingsStore settings = ServiceLocator.getSettings();
		final byte[] signature;
		final String authId;
		if (aMessageType == MessageType.RENEW_KEY) {
			signature = signRenewMessage(settings.getRsaPrivateKey(), aBody);
			authId = settings.getClientGuid();
		} else if (settings.getSymmetricKey() != null) {
			signature = computeHmac(settings.getSymmetricKey(), aBody);
			authId = settings.getClientGuid();
		} else {
			signature = computeHmac(settings.getRegistrationKey(), aBody);
			authId = settings.getEnrollmentKey();
		}
		if (signature != null) {
			ArmLogger.debug(getClass().getSimpleName(), "Adding authentication headers to " + aMessageType
					+ " message, signatureLength=" + signature.length + ", authId=" + authId);
		} else {
			ArmLogger.debug(getClass().getSimpleName(), "Failed to get a usable signature for authentication of "
					+ aMessageType + " message, authId=" + authId);
		}
		if (signature != null) {
			aConnection.addRequestProperty("Android-AuthSignature",
					Base64.encodeToString(signature, Base64.DEFAULT).replaceAll("\\s+", ""));
			aConnection.addRequestProperty("Android-AuthID", authId);
		}
	}

	/**
	 * HMAC-SHA256, so the result is always 32 bytes, or null when the key is null.
	 */
	private byte[] computeHmac(byte[] aKey, byte[] aMessage) {
		byte[] result = null;
		if (aKey != null) {
			Digest digest = new SHA256Digest();
			HMac hmac = new HMac(digest);
			hmac.init(new KeyParameter(aKey));
			hmac.update(aMessage, 0, aMessage.length);
			result = new byte[digest.getDigestSize()];
			hmac.doFinal(result, 0);
		} else {
			ArmLogger.warn(getClass().getSimpleName(), "Signature key was null");
		}
		return result;
	}

	/**
	 * Expects a PKCS#8-encoded RSA private key and needs a provider registered as "SC". Any key,
	 * algorithm or provider failure is logged and yields null.
	 */
	private byte[] signRenewMessage(byte[] aKey, byte[] aMessage) {
		byte[] result = null;
		if (aKey != null) {
			try {
				Signature sig = Signature.getInstance("SHA1withRSA", "SC");
				sig.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(aKey)),
						new SecureRandom());
				sig.update(aMessage);
				result = sig.sign();
			} catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException | InvalidKeyException
					| SignatureException e) {
				ArmLogger.warn(getClass().getSimpleName(), e, "Failed to sign renew message");
			}
		} else {
			ArmLogger.warn(getClass().getSimpleName(), "Signature key was null");
		}
		return result;
	}
}
