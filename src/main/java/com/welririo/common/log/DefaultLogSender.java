/*
 * Uploads the two rotated log files to the server in the background and reports the outcome to the
 * caller. sendLogs refuses a second request while one is running, using the sending flag, and
 * otherwise starts an AsyncTask. The task reads the previous and current files, gzips them and
 * posts them as a multipart form. The result comes back on the main thread, where a toast is
 * shown, the callback is told and the flag is cleared.
 */
package com.welririo.common.log;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.welririo.client.systemservices.files.FileOperationException;
import com.welririo.client.systemservices.files.FileStorage;
import com.welririo.client.v2.R;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.spongycastle.util.encoders.Base64;

/**
 *	Default implementation class of {@link LogSender} interface.
 */

class DefaultLogSender implements LogSender {

	/**
	 * True from the moment a task is started until handleResult runs; while set, sendLogs reports
	 * an error through the callback instead of starting another upload.
	 */
	private boolean sending = false;
	
	private final FileStorage fileStorage;
	private final Context context;
	private final DateFormat fileNameFormat;
	private final DateFormat dateFormat;
	
	public DefaultLogSender(Context context, FileStorage fileStorage) {
		this.fileStorage = fileStorage;
		this.context = context;
		// Used only for the uploaded file name, whose pattern has no spaces or colons; dateFormat
		// below is for the Date request header.
		this.fileNameFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	@Override
	public void sendLogs(String description, String email, SendCallback callback) {		
		ArmLogger.debug("LoggingService", "sendClientLogs(), sending already in progress: " + sending);
		if (!sending) {
			sending = true;
			new SendLogsTask().execute(new LogPayload(description, email, callback));
		} else {
			if(callback!=null)
				callback.onError(context.getString(R.string.error_log_sending_already_in_progress));
		}
		
	}

	/**
	 * Appends a heading naming the file, then its whole text; a file that cannot be opened is
	 * logged as a warning and skipped, so one missing generation does not stop the upload.
	 */
	private void appendLogFile(StringBuilder builder, String logfile) {
    	try {
            InputStream fis = fileStorage.openFileStream(logfile);
            if (fis != null) {
				builder.append("****** Log file \"");
				builder.append(logfile);
				builder.append("\":\n");
				builder.append(Utils.readStreamAsString(fis));
            }
        } catch (FileOperationException ex) {
            //Do not care if file does not exist
			ArmLogger.warn("LoggingService", "Failed to read log file (it doesn't exist?)");
        }
	}

	private class LogPayload {
		private String description;
		private String email;
		private SendCallback callback; 
		
		LogPayload(String description, String email, SendCallback callback) {
			this.description = description;
			this.email = email;
			this.callback = callback;
		}
		
		String getDescription() {
			return description;
		}
		
		String getEmail() {
			return email;
		}
		
		SendCallback getCallback() {
			return callback;
		}		
	}
	
	private class SendResult {
		private int statusCode;
		private SendCallback callback;
		
		SendResult(int statusCode, SendCallback callback){
			this.statusCode = statusCode;
			this.callback = callback;
		}
		
		int getStatusCode(){
			return statusCode;
		}
		
		SendCallback getCallback(){
			return callback;
		}
	}
	
	/**
	 * Runs the read, compress and upload steps off the main thread and hands the SendResult to
	 * handleResult on the main thread, where toasts can be shown.
	 */
	private class SendLogsTask extends AsyncTask<LogPayload, Object, SendResult> {
		@Override
		protected SendResult doInBackground(LogPayload... payloads) {
			return buildAndSend(payloads);
		}

		@Override
		protected void onPostExecute(SendResult result) {
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected SendResult buildAndSend(LogPayload... payloads) {
			final String logFile = ArmLogger.logFilePath();

			StringBuilder allLogsBuf = new StringBuilder();
			// The older generation (.1) goes first and the current one (.0) second, matching the
			// names the FileHandler in ArmLogger creates, so the combined text reads oldest to
			// newest.
			appendLogFile(allLogsBuf, logFile + ".1");
			allLogsBuf.append("\n\n"); // Append spacing in case file content is not ended by newline
			appendLogFile(allLogsBuf, logFile + ".0");

			byte[] gzippedLogs = Utils.gzipCompress(allLogsBuf.toString());
			ArmLogger.verbose("LoggingService", "Sending logs, " + gzippedLogs.length + " bytes when compressed");
			Date uploadDate = new Date(System.currentTimeMillis());
			// The name has the form logs_<server GUID>_<yyyy-MM-dd_HHmmss>.txt, built from the
			// same instant that is sent in the Date header.
			String filename = "logs_" + ServiceLocator.getSettings().getServerGuid()
					+ "_" + fileNameFormat.format(uploadDate) + ".txt";
			return upload(gzippedLogs, uploadDate, payloads[0], filename);
		}

		/**
		 * Returns -1 as the status code if any IOException occurs before a response is read, which
		 * handleResult treats as a failure.
		 */
		private SendResult upload(byte[] data, Date uploadDate, LogPayload payload, String filename) {
			int responseCode = -1;
			InputStream input = null;
			HttpURLConnection connection = null;
			DataOutputStream output = null;
			try {
				final int maxBufferSize = 1 * 1024 * 1024;
				input = new ByteArrayInputStream(data);
				connection = (HttpURLConnection) new URL(Utils.getDiscoveryUrl()).openConnection();
				final String boundary = "*****";
				// Allow input
				connection.setDoInput(true);
				connection.setUseCaches(false);
				// Enable POST method
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				if (!TextUtils.isEmpty(payload.getDescription())) {
					// The description goes out as a Base64 header value, so free text with line
					// breaks or other characters cannot break the header line.
					connection.setRequestProperty("Description", Base64.toBase64String(payload.getDescription().getBytes()));
				}
				if (!TextUtils.isEmpty(payload.getEmail())) {
					connection.setRequestProperty("Contact-Email", payload.getEmail());
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("InstanceID", ServiceLocator.getSettings().getServerGuid());
				connection.setRequestProperty("DeviceID", Utils.getDeviceIdentifier(context));
				connection.setRequestProperty("Date", dateFormat.format(uploadDate));
				output = new DataOutputStream(connection.getOutputStream());
				output.writeBytes("--" + boundary + "\r\n");
				output.writeBytes("Content-Disposition: form-data;name=\"uploadedfile\";filename="
						+ "\"" + filename + "\"" + "\r\n");
				output.writeBytes("\r\n");
				// create a buffer of maximum size
				int bytesAvailable = input.available();
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				// read file and write it into form...
				int bytesRead = input.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					output.write(buffer, 0, bufferSize);
					bytesAvailable = input.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = input.read(buffer, 0, bufferSize);
				}
				// send multipart form data at the end of file
				output.writeBytes("\r\n");
				// The closing boundary carries the trailing -- so the server sees the end of the
				// multipart body.
				output.writeBytes("--" + boundary + "--" + "\r\n");
				responseCode = connection.getResponseCode();

				output.flush();
			} catch (IOException e) {
				ArmLogger.warn("LoggingService", e, "Failed to send logs to server");
			} finally {
				Utils.closeQuietly(input);
				Utils.closeQuietly(output);
				if (connection != null)
					connection.disconnect();
			}

			ArmLogger.debug("LoggingService", "Response status code: " + responseCode);
			return new SendResult(responseCode, payload.getCallback());
		}
		
		protected void handleResult(SendResult result){
			super.onPostExecute(result);			
			// Only 200 counts as success; any other code, including -1 from a failed connection,
			// shows the failure toast and puts the code into the error message.
			if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
				Toast.makeText(context, R.string.toast_logs_sent, Toast.LENGTH_LONG).show();		
				if (result.getCallback() != null)
					result.getCallback().onSuccess();
			} else {
				Toast.makeText(context, R.string.toast_log_sending_failed, Toast.LENGTH_LONG).show();
				if (result.getCallback() != null)
					result.getCallback().onError(context.getString(R.string.error_log_sending_failed, result.getStatusCode()));
			}
			// Cleared last, after the callback has run, so the next sendLogs call is accepted
			// again.
			sending = false;
		}		
	}
}
