package com.welririo.client.engine.connection;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.welririo.client.admin.RootDetector;
import com.welririo.client.engine.WakeLockHolder;
import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.action.ActionReport;
import com.welririo.client.engine.action.ApplicationDeployment;
import com.welririo.client.engine.action.FileDeployment;
import com.welririo.client.engine.action.Location2;
import com.welririo.client.engine.action.Inventory;
import com.welririo.client.engine.action.NotificationMessage;
import com.welririo.client.engine.action.PolicyDeployment;
import com.welririo.client.engine.action.Query;
import com.welririo.client.engine.action.Register;
import com.welririo.client.engine.action.RenewKey;
import com.welririo.client.engine.messages.ErrorResponse;
import com.welririo.client.engine.messages.RegistrationResponse;
import com.welririo.client.engine.messages.RenewKeyResponse;
import com.welririo.client.engine.job.RetryQueryJob;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.settings.SettingsStore;
import com.welririo.client.systemservices.devicepolicy.PasswordPolicyException;
import com.welririo.client.systemservices.devicepolicy.PolicyException;
import com.welririo.common.Constants;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.io.IOException;
import java.util.Date;

import org.spongycastle.crypto.AsymmetricBlockCipher;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.encodings.OAEPEncoding;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.util.encoders.Base64;

/**
 * Sends every message on its own AsyncTask, serialised by SESSION_LOCK. A message is sent only
 * after the client is registered. An expired key is renewed once and the message retried.
 */
class ConnectionManagerImpl implements MessageListener {
  /**
   * This lock has to be acquired before doing any operations which require active server session. Synchronization is
   * required for the session to work correctly if multiple threads try to use it at the same time.
   */
  private static final Object SESSION_LOCK = new Object();
  /**
   * Static, so the counts add up over all manager instances. They are used only in the statistics
   * log line.
   */
  private static volatile int successCount;
  private static volatile int failureCount;
  private Context context;

  /**
   * Create a new connection manager
   * @param aContext A context, must not be NULL
   */
  public ConnectionManagerImpl(Context aContext) {
    context = aContext;
  }

  @Override
  public void query(ResponseHandler aListener) {
    ArmLogger.debug("ConnectionManager", "query()");
    // Send a query to the server
    Query query = new Query();

    // A ServiceException here only means no token is requested; the query is still sent.
    try {
      // Request a token if the SAFE feature is not enabled, the device is not rooted and we don't already have a token
      if (!SafeManager.isSafeFeatureEnabled()) {
        boolean rooted = RootDetector.isDeviceRooted(ServiceLocator.getFileStore());

        if (!rooted) {
          if (TextUtils.isEmpty(ServiceLocator.getSettings().getEnterpriseKey())) {
            query.setSafeKeyRequested(true);
          }

        }
      }

    } catch (ServiceException se) {
      // Ignored
    }

    SettingsStore settings = ServiceLocator.getSettings();
    // If the device is enrolled as AFW device, check if we already have an authentication token
    if (settings.isAfwEnvironmentWorking()) {
      if (TextUtils.isEmpty(settings.getAfwAuthenticationToken())) {
        // If user name is empty, request authentication token
        query.setAfwAuthenticationTokenRequested(true);
      }
    }

    // Must run before the task starts so the password token fields are part of the query that is
    // sent.
    applyPasswordToken(settings, query);

    Intent intent = new Intent();
    intent.setAction("com.welririo.client.STARTING_QUERY_ACTION");
    // Broadcast before the task runs, so receivers see it even when no wake lock is acquired or
    // the connection fails.
    context.sendBroadcast(intent);

    ConnectionTask task = new ConnectionTask(aListener);
    task.execute(query);
  }

  /**
   * On Android 8 and newer we can use the password reset tokens
   * @param aSettings
   * @param aQuery
   */
  private void applyPasswordToken(SettingsStore aSettings, Query aQuery) {
    // A thrown exception leaves the stored token state unchanged, so the next query tries again.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Set the reset passcode token if needed
        Constants.ManagementMode mode = Utils.getOwnerType(context);

        // Only a profile or device owner can set a reset password token; other modes add nothing
        // to the query.
        if (mode == Constants.ManagementMode.PROFILE_OWNER || mode == Constants.ManagementMode.DEVICE_OWNER) {
          Constants.ActivationStatus tokenState = aSettings.getResetPasswordTokenStatus();

          if (tokenState == Constants.ActivationStatus.ACTIVE_WAITING_FOR_ACK
                  || tokenState == Constants.ActivationStatus.ACTIVE) {
            // Token already set: report success without resending the token bytes.
            aQuery.setPasswordToken(null, true);

          } else if (tokenState == Constants.ActivationStatus.INACTIVE) {
            // INACTIVE is the only state that creates a new token. The *_WAITING_FOR_ACK states
            // send nothing until confirmPasswordTokenDelivery or an error changes the state.
            byte[] token = Utils.generateRandomBytes();
            // Try to set the token

            boolean settingSucceeded;
            // The profile owner sets the token through the service state manager, the device owner
            // through the policy manager.
            if (mode == Constants.ManagementMode.PROFILE_OWNER) {
              settingSucceeded = ServiceLocator.getProfilePolicy().activateResetToken(token);
            } else {
              settingSucceeded = ServiceLocator.getDevicePolicy().activateResetToken(token);
            }
            // Send the token and the result of setting it to server
            aQuery.setPasswordToken(token, settingSucceeded);
            // Store the new token state, waiting for the server's acknowledgement
            aSettings.edit()
                    .putResetPasswordTokenStatus(settingSucceeded
                                       ? Constants.ActivationStatus.ACTIVE_WAITING_FOR_ACK
                                       : Constants.ActivationStatus.INACTIVE_WAITING_FOR_ACK)
                    .apply();
          }
        }
      }
    } catch (PasswordPolicyException ppe) {
      ArmLogger.warn("ConnectionManager", ppe, "Failed to clear or set password token");
    } catch (ServiceException | PolicyException e) {
      ArmLogger.debug("ConnectionManager", e);
    }
  }

  /**
   * Task that handles connecting, sending and receiving messages with server.
   */
  private class ConnectionTask extends AsyncTask<CloneableMessage, Void, Message> {
    private ResponseHandler listener;
    /**
     * Release in handleResult depends on this flag, so a lock that was never acquired is never
     * released.
     */
    private boolean wakeLockAcquired;

    private ConnectionTask(ResponseHandler aListener) {
      listener = aListener;
    }

    /**
     * Listener stays null, so any response is dropped in handleResult. The wake lock is still
     * released.
     */
    private ConnectionTask() {
    }

    @Override
    protected void onPreExecute() {
      ArmLogger.debug("ConnectionManager", "ConnectionTask#onPreExecute(), acquiring wake lock");
      super.onPreExecute();
      wakeLockAcquired = WakeLockHolder.getInstance(context).acquire();
    }

    @Override
    protected Message doInBackground(CloneableMessage... params) {
      Message response = null;

      // Without a wake lock the task does nothing and returns null.
      if (wakeLockAcquired) {
        ArmLogger.debug("ConnectionManager", "ConnectionTask#doInBackground(), opening connection");
        try {
          SettingsStore settings = ServiceLocator.getSettings();
          // Synchronize task to make sure multiple threads using the same session can wait for other to finish
          synchronized (SESSION_LOCK) {
            // If client has not yet registered with server, do it before sending the message
            if (settings.getClientGuid() == null) {
              ArmLogger.debug("ConnectionManager",
                              "Client not yet registered, registering before sending a " + params[0].getType() +
                              " message");
              registerClient(settings);
            }

            // Checked again because registerClient can fail without throwing, leaving the
            // certificate name null.
            if (settings.getClientGuid() != null) {
              // Client is registered with the server, send the message
              response = sendMessage(params[0]);

              if (response == null) {
                ArmLogger.warn("ConnectionManager",
                "ConnectionTask#doInBackground(), got NULL response");
              } else {
                ArmLogger.debug("ConnectionManager",
                                "ConnectionTask#doInBackground(), got response " + response.getType() + " to request " +
                                params[0].getType());
                // Lets the listener match the response to the message that caused it.
                response.setRequest(params[0]);
              }
            } else {
              ArmLogger.warn("ConnectionManager",
              "ConnectionTask#doInBackground(), client registration failed");
            }
          }
        } catch (Exception e) {
          ArmLogger.warn("ConnectionManager", e, "Error while running ConnectionTask");
        }
      } else {
        ArmLogger.debug("ConnectionManager", "No wake lock acquired, not connecting to server");
      }

      return response;
    }

    /**
     * Register client to server. Synchronization must be handled outside this method.
     *
     * @param aSettings The settings store from where to read and store the app settings
     */
    private void registerClient(SettingsStore aSettings) {
      if (aSettings.getEnrollmentKey() == null) {
        ArmLogger.warn("ConnectionManager", "Can't register client, no enrollment key found");
      } else {
        // Taken before sending, so the saved status carries the time the attempt started.
        long timestamp = new Date().getTime();
        Register msg = new Register();
        msg.setEnrollmentKey(aSettings.getEnrollmentKey());
        msg.setPublicKey(Utils.getPublicKeyPem());

        try {
          // The cast assumes the server answers REGISTER with a registration response. Any other
          // type throws ClassCastException, which is caught in doInBackground.
          RegistrationResponse regResponse = (RegistrationResponse)sendMessageOnce(msg, timestamp);

          if (regResponse.getStatus() == Constants.AccessState.ALLOWED) {
            // The editor is applied inside storeSymmetricKey. With a null key the GUID is applied
            // along with the cleared key. If decryption fails, the GUID is not stored.
            SettingsStore.Editor editor = aSettings.edit().putClientGuid(regResponse.getClientGuid());
            storeSymmetricKey(editor, regResponse.getSymmetricKey());
          } else {
            ArmLogger.debug("ConnectionManager", "Registration denied, reason: " + regResponse.getDenyReason());
          }
        } catch (ConnectionException ce) {
          ArmLogger.warn("ConnectionManager", ce,
                         "Error while sending a REGISTER message to server, errorType=" + ce.getErrorType());
          saveConnectionStatus(false, timestamp);
        }
      }
    }

    /**
     * Also releases the wake lock, so it must run exactly once per task.
     */
    protected void handleResult(Message aResponse) {
      super.onPostExecute(aResponse);
      // Report result if any
      if (listener != null && aResponse != null) {
        ArmLogger.debug("ConnectionManager", "ConnectionTask#onPostExecute(), reporting response");
        listener.handleResponse(aResponse);
      } else {
        ArmLogger.debug("ConnectionManager",
                        "ConnectionTask#onPostExecute(), response or response listener is null -> no need to " +
                        "report");
      }

      if (wakeLockAcquired) {
        WakeLockHolder.getInstance(context).release();
      }
    }

    @Override
    protected void onPostExecute(Message aResponse) {
      handleResult(aResponse);
    }
  }

  /**
   * Report security action status to server.
   * @param aListener
   * @param aStatus Status of security operations
   */
  @Override
  public void reportSecurityActionStatus(ResponseHandler aListener, ActionReport aStatus) {
    ArmLogger.debug("ConnectionManager", "reportSecurityActionStatus()");
    ConnectionTask task = new ConnectionTask(aListener);
    task.execute(aStatus);
  }

  /**
   * Report policy deployment status to server.
   * @param aListener
   * @param aStatus Status of policy deployment.
   */
  @Override
  public void reportPolicyDeploymentStatus(ResponseHandler aListener, PolicyDeployment aStatus) {
    ArmLogger.debug("ConnectionManager", "reportPolicyDeploymentStatus()");
    ConnectionTask task = new ConnectionTask(aListener);
    task.execute(aStatus);
  }

  /**
   * Report notification message status to server.
   * @param aListener
   * @param aStatus Status of notification messages.
   */
  @Override
  public void reportNotificationMessageStatus(ResponseHandler aListener, NotificationMessage aStatus) {
    ArmLogger.debug("ConnectionManager", "reportNotificationMessageStatus()");
    ConnectionTask task = new ConnectionTask(aListener);
    task.execute(aStatus);
  }

  /**
   * Report application deployment status to server.
   * @param aListener
   * @param aStatus Status of application deployment.
   */
  @Override
  public void reportAppDeploymentStatus(ResponseHandler aListener, ApplicationDeployment aStatus) {
    ArmLogger.debug("ConnectionManager", "reportAppDeploymentStatus()");
    ConnectionTask task = new ConnectionTask(aListener);
    task.execute(aStatus);
  }

  /**
   * Report file deployment status to server. Null listener can be used if no notification to caller is needed.
   * @param aListener
   * @param aStatus Input file deployment status
   */
  @Override
  public void reportFileDeploymentStatus(ResponseHandler aListener, FileDeployment aStatus) {
    ArmLogger.debug("ConnectionManager", "reportFileDeploymentStatus()");
    ConnectionTask task = new ConnectionTask(aListener);
    task.execute(aStatus);
  }

  /**
   * Send device inventory to server.
   * @param aInventory Input inventory message that has been gathered from system.
   */
  @Override
  public void sendInventory(Inventory aInventory) {
    ArmLogger.debug("ConnectionManager", "sendInventory()");
    ConnectionTask task = new ConnectionTask();
    task.execute(aInventory);
  }

  /**
   * Send geolocation to server.
   * @param aGeoLocation Input geolocation message that has been gathered from system.
   * @param aProvider Location provider used for gathering the location
   * @param aLocationTimestamp Location timestamp in milliseconds (as returned by Date#getTime())
   */
  @Override
  public void sendLocation(Location2 aGeoLocation, Constants.LocationProvider aProvider, long aLocationTimestamp) {
    ArmLogger.debug("ConnectionManager", "sendLocation(), aProvider=" + aProvider + ", aLocationTimestamp=" +
                                         aLocationTimestamp);
    // The listener stores the location timestamp only after the server accepts the location.
    ConnectionTask task = new ConnectionTask(new LocationResponseListener(aProvider, aLocationTimestamp));
    task.execute(aGeoLocation);
  }

  /**
   * Send an application message to server and handle validation errors as well as renewing expired key and retrying
   * message.
   *
   * @param aMessage Message to send
   */
  private Message sendMessage(CloneableMessage aMessage) {
    Message response = null;
    ArmLogger.debug("ConnectionManager", "Sending a " + aMessage.getType() + " message");
    long sendTimestamp = new Date().getTime();

    try {
      // A successful send is recorded before process() runs. A later MissingItemException
      // therefore also records a failure for the same timestamp.
      Message received = sendMessageOnce(aMessage, sendTimestamp);
      // Process the message if it does not contain an error code
      received.process();
      response = received;
    } catch (ConnectionException e) {
      // Only an expired key is retried. renewKeyAndRetry records the connection status itself.
      if (e.getErrorType() == ConnectionException.ErrorType.AUTH_KEY_EXPIRED) {
        // Auth key expired, try to get a new one and retry message
        response = renewKeyAndRetry(aMessage, sendTimestamp);
      } else {
        ArmLogger.warn("ConnectionManager", e,
                       "Error while sending a " + aMessage.getType() + " message to server, " + "errorType=" +
                       e.getErrorType());
        saveConnectionStatus(false, sendTimestamp);
      }
    } catch (MissingItemException mie) {
      ArmLogger.warn("ConnectionManager", mie, "Response message validation failed:" + mie.getMessage());
      saveConnectionStatus(false, sendTimestamp);
    }

    return response;
  }

  /**
   * Send a message to server and throw a connection error if anything goes wrong.
   *
   * @param aMessage       Message to send
   * @param aSendTimestamp Send timestamp
   * @return Response from server
   * @throws ConnectionException If sending the message to server fails
   */
  private Message sendMessageOnce(CloneableMessage aMessage, long aSendTimestamp) throws ConnectionException {
    SettingsStore settings = ServiceLocator.getSettings();
    Message response = sendAndValidate(aMessage);

    // Error responses that reach this point were not thrown by sendAndValidate. They are treated
    // as retryable.
    if (response.getType() == Constants.MessageType.ERROR) {
      ErrorResponse errResp = (ErrorResponse)response;
      // Record the retry
      int retryCount = settings.getRetryCount() + 1;
      settings.edit().putRetryCount(retryCount).apply();
      // Have the query retried later
      ArmLogger.debug("ConnectionManager", "Received a retryable error. Scheduling retry #" + retryCount + ".");
      // Scheduled before throwing; the caller then logs the error and records a failed connection.
      RetryQueryJob.scheduleRetryQuery();

      if (errResp.getErrorCode() == Constants.ErrorCode.AUTOGENERATION_INCOMPLETE) {
        settings.edit().putAutoGenerationIncomplete(true).apply();

        if (aMessage.getType() == Constants.MessageType.QUERY) {
          // Token state is still advanced for a QUERY even though this response is an error.
          confirmPasswordTokenDelivery(settings);
        }
      } else if (errResp.getErrorCode() == Constants.ErrorCode.MISSING_RESET_PASSWORD_TOKEN) {
        // Resetting to INACTIVE makes the next query generate and send a new token.
        settings.edit().putResetPasswordTokenStatus(Constants.ActivationStatus.INACTIVE).apply();
      }

      throw new ConnectionException(ConnectionException.ErrorType.RETRYABLE_ERROR, errResp.getErrorMessage());
    }

    if (aMessage.getType() == Constants.MessageType.QUERY) {
      if (settings.isAutoGenerationIncomplete()) {
        settings.edit().putAutoGenerationIncomplete(false).apply();
      }

      confirmPasswordTokenDelivery(settings);
    } else if (aMessage.getType() == Constants.MessageType.REGISTER) {
      if (settings.isMissingIdentifiers()) {
        settings.edit().putMissingIdentifiers(false).apply();
      }
    }

    // Successful communication with server
    saveConnectionStatus(true, aSendTimestamp);
    return response;
  }

  private void confirmPasswordTokenDelivery(SettingsStore aSettings) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Reset passcode token is delivered
      Constants.ManagementMode mode = Utils.getOwnerType(context);

      if (mode == Constants.ManagementMode.DEVICE_OWNER || mode == Constants.ManagementMode.PROFILE_OWNER) {
        Constants.ActivationStatus state = aSettings.getResetPasswordTokenStatus();
        // INACTIVE_WAITING_FOR_ACK is handed to the storage status. ACTIVE_WAITING_FOR_ACK becomes
        // ACTIVE here. Other states are left unchanged.
        if (state == Constants.ActivationStatus.INACTIVE_WAITING_FOR_ACK) {
          ServiceLocator.getNotificationHandler().showPasswordResetTokenNotification();
        } else if (state == Constants.ActivationStatus.ACTIVE_WAITING_FOR_ACK) {
          // The server has received the token, mark it as active
          aSettings.edit().putResetPasswordTokenStatus(Constants.ActivationStatus.ACTIVE).apply();
          ArmLogger.info("ConnectionManager", "Successfully delivered reset passcode token to server");
        }
      }
    }
  }

  /**
   * Send message to server and validate result. If message validation fails or we receive some error from server, this
   * method will throw {@link ConnectionException}.
   *
   * @param aMessage Message to send
   * @return Response message if all went ok
   * @throws ConnectionException If message sending or validation failed or we received an error response from server
   */
  private Message sendAndValidate(CloneableMessage aMessage) throws ConnectionException {
    // A new ServerConnection is created for each message.
    ServerConnection connection = new ServerConnection(context, Utils.getGatewayUrl());
    Message response = connection.sendMessage(aMessage);

    // A null response is taken to mean roaming blocked the connection.
    if (response == null) {
      // Roaming status does not allow a connection
      throw new ConnectionException(ConnectionException.ErrorType.ROAMING_NOT_ALLOWED,
                                    "Device is roaming and connections are not allowed while roaming");
    } else if (response.getType() == Constants.MessageType.ERROR) {
      // Process error response
      ErrorResponse errResp = (ErrorResponse)response;
      Constants.ErrorType errorType = errResp.getErrorType();
      Constants.ErrorCode errorCode = errResp.getErrorCode();

      // AUTH_KEY_EXPIRED is raised only when the type is AUTHENTICATION_ERROR. Other
      // authentication errors are returned as responses.
      if (errorType == Constants.ErrorType.AUTHENTICATION_ERROR &&
          errorCode == Constants.ErrorCode.AUTH_KEY_EXPIRED) {
        throw new ConnectionException(ConnectionException.ErrorType.AUTH_KEY_EXPIRED,
                                      "Authentication key has expired");
      } else if (errorType == Constants.ErrorType.NON_RETRYABLE_ERROR) {
        // Process some special errors
        if (errorCode == Constants.ErrorCode.CLEAR_CLIENT_SETTINGS) {
          // Client settings must be reset
          ArmLogger.info("ConnectionManager",
                         "Received an error from server with a request to reset the client settings to " +
                         "defaults and stop querying");
          // Settings are reloaded before the SERVER_ERROR below is thrown.
          ServiceLocator.getSettings().clearSettings();
        } else if (errorCode == Constants.ErrorCode.MISSING_IDENTIFIERS) {
          // Set the flag so no queries will be sent
          ArmLogger.info("ConnectionManager",
                         "Received an error from server indicating that the client does not have valid " +
                             "identifiers and should stop querying");
          // Both timestamps are zeroed together with setting the flag.
          ServiceLocator.getSettings().edit()
                  .putMissingIdentifiers(true)
                  .putNextConnection(0L)
                  .putNextConnectionEnd(0L)
                  .apply();
        }

        throw new ConnectionException(ConnectionException.ErrorType.SERVER_ERROR,
                                      "Server returned an error, type=" + errorType + ", code=" + errorCode);
      }
    }

    // May still be an ERROR response with a retryable type; sendMessageOnce handles it.
    return response;
  }

  /**
   * Renew the expired key and retry the message with the new key. Return NULL if anything went wrong.
   *
   * @param aMessageToRetry Message to retry after renewing key
   * @param aSendTimestamp  Original send timestamp of the message
   * @return Response message if successful, NULL otherwise
   */
  private Message renewKeyAndRetry(CloneableMessage aMessageToRetry, long aSendTimestamp) {
    // Sent with the original message's timestamp, so all status records for the attempt share it.
    RenewKey renewKey = new RenewKey();
    renewKey.setPublicKey(Utils.getPublicKeyPem());
    Message response = null;

    try {
      // Errors from this send, including another AUTH_KEY_EXPIRED, are caught below. Renewal is
      // tried only once per message, with no loop.
      Message renKeyResponse = sendMessageOnce(renewKey, aSendTimestamp);

      // The cast below depends on this type check.
      if (renKeyResponse.getType() != Constants.MessageType.RENEW_KEY_RESPONSE) {
        throw new ConnectionException(ConnectionException.ErrorType.INVALID_RESPONSE,
                                      "Received an invalid response " + renKeyResponse.getType() + " to RENEW_KEY");
      }

      SettingsStore settings = ServiceLocator.getSettings();
      SettingsStore.Editor editor = settings.edit();
      storeSymmetricKey(editor, ((RenewKeyResponse)renKeyResponse).getSymmetricKey());

      // Retry the request with now valid symmetric key
      Message retried = sendMessageOnce(aMessageToRetry, aSendTimestamp);
      retried.process();
      response = retried;
    } catch (MissingItemException mie) {
      ArmLogger.warn("ConnectionManager", mie, "Response message validation failed:" + mie.getMessage());
      saveConnectionStatus(false, aSendTimestamp);
    } catch (ConnectionException ce) {
      ArmLogger.warn("ConnectionManager", ce,
                     "Error while sending a message to server, errorType=" + ce.getErrorType());
      saveConnectionStatus(false, aSendTimestamp);
    }

    return response;
  }

  /**
   * Decrypt the given symmetric key and store it to settings store if it's not NULL. If the key is NULL, throw a {@link
   * ConnectionException}.
   *
   * @param aEditor  Editor to which store the key
   * @param aKey     Encrypted key string
   * @throws ConnectionException Thrown if the key is NULL or can't be decrypted
   */
  private void storeSymmetricKey(SettingsStore.Editor aEditor, String aKey) throws ConnectionException {
    // A null key clears the stored key and applies whatever else the editor holds before throwing.
    if (aKey == null) {
      // Invalidate the key
      aEditor.putSymmetricKey(null).apply();
      throw new ConnectionException(ConnectionException.ErrorType.INVALID_RESPONSE, "Symmetric key in response was " +
                                                                                    "empty");
    } else {
      try {
        // Decode the encrypted symmetric key
        byte[] encSymKey = Base64.decode(aKey);
        // Get the private key from settings store
        byte[] encodedPrivKey = ServiceLocator.getSettings().getRsaPrivateKey();
        // Decrypt the symmetric key
        AsymmetricBlockCipher cipher = new OAEPEncoding(new RSAEngine());
        // false puts the cipher in decrypt mode: OAEP-padded RSA with the private key.
        cipher.init(false, PrivateKeyFactory.createKey(encodedPrivKey));
        byte[] symmetricKey = cipher.processBlock(encSymKey, 0, encSymKey.length);
        aEditor.putSymmetricKey(symmetricKey).apply();
      } catch (IOException | InvalidCipherTextException e) {
        ArmLogger.warn("ConnectionManager", e, "Failed to process symmetric key");
        // On a decode or decrypt failure the editor is not applied, so the previously stored key
        // is kept.
        throw new ConnectionException(ConnectionException.ErrorType.OTHER, "Failed to process symmetric key");
      }
    }
  }

  /**
   * Save the given connection status parameters to settings store and log the session statistics.
   *
   * @param aOperationSuccessful Flag to indicate whether or not the operation was successful
   * @param aOperationTimestamp  Timestamp of the operation
   */
  private void saveConnectionStatus(boolean aOperationSuccessful, long aOperationTimestamp) {
    ArmLogger.debug("ConnectionManager", "Saving last connection status, aOperationSuccessful=" +
                                         aOperationSuccessful);
    // The counters are incremented inside this argument. Java evaluates it on every call, so the
    // counts stay correct whatever the log level.
    ArmLogger.debug("ConnectionManager", "Sessions statistics" + "\n" +
                                         "    Succesfull sessions: " +
                                         (aOperationSuccessful ? ++successCount : successCount) +
                                         "\n" + "    Failed sessions:   " +
                                         (aOperationSuccessful ? failureCount : ++failureCount));
    // The timestamp and the success flag are written through putLastConnection and putLastConnectionOk.
    SettingsStore.Editor settings = ServiceLocator.getSettings().edit().putLastConnection(aOperationTimestamp).putLastConnectionOk(aOperationSuccessful);

    if (aOperationSuccessful) {
      // Clear the retry counter
      settings.putRetryCount(0);
    }

    settings.apply();
  }

  /**
   * Called only with non-null responses, because handleResult skips null ones.
   */
  private class LocationResponseListener implements ResponseHandler {
    private Constants.LocationProvider provider;
    private long timestamp;

    LocationResponseListener(Constants.LocationProvider aProvider, long aTimestamp) {
      provider = aProvider;
      timestamp = aTimestamp;
    }

    @Override
    public void handleResponse(Message aMessage) {
      // Error responses leave the stored location timestamp unchanged.
      if (!(aMessage instanceof ErrorResponse)) {
        SettingsStore settingsStore = ServiceLocator.getSettings();
        settingsStore.edit().putLastLocationReportedTime(provider, timestamp).apply();
      }
    }
  }
}
