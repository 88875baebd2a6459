package com.welririo.common.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.android.job.util.JobLogger;
import com.welririo.client.systemservices.files.FileOperationException;
import com.welririo.client.systemservices.files.FileStorage;
import com.welririo.common.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 *	Static utility class for logging to logcat and to a rotating log file.
 *
 * <p>Use log levels to define importance of each event:
 * <ul>
 * <li>verbose (Log.v) - use, for example, when logging internally called functions</li>
 * <li>debug (Log.d) - use for all messages you normally enable for development only</li>
 * <li>info (Log.i) - use for events like "starting module", "performing fetch" etc.</li>
 * <li>warn (Log.w) - use for warnings and unexpected situations which, however, don't
 * affect any functionality</li>
 * <li>error (Log.e) - use to report extremely unexpected situations that affected
 * the functionality; for example, use in catch block to log exceptions</li>
 * </ul>
 * </p>
 *
 */

public final class ArmLogger {

	/**
	 * Reused for every record to hold the tag (slot 0) and the caller's line number (slot 1) while
	 * the source-class string is built.
	 */
	private static final Object[] logArgs = new Object[2];
	/** Current log level */
	private static LogLevel.PriorityLevel level = LogLevel.DEBUG;
	private static BroadcastReceiver mediaReceiver;

	private static java.util.logging.Logger logger;
	private static DeviceLogFormatter formatter;

	/**
	 * Logs specified message to logcat and, if requested and allowed by the current level,
	 * to the log file.
	 */
	private static void log(LogLevel.PriorityLevel priority, String message, String logTag,
			boolean writeToFile) {
		// Before init has run, nothing goes to the file, but the message still reaches logcat
		// below.
		if (logger == null) {
			Log.w(LOG_TAG, "File logger NOT ready");
		} else if (writeToFile) {
			// Android priorities grow with severity (VERBOSE 2 up to ERROR 6). With level INFO
			// (4), a DEBUG (3) message is left out of the file but still printed to logcat.
			if (level.getPriority() <= priority.getPriority()) {
				LogRecord record = new LogRecord(priority,
						message != null ? message : "message NULL");
				// Index 4 expects log to be reached through exactly one public wrapper such as
				// debug(). Calls through JobLoggerAdapter add a frame, so the recorded line is the
				// adapter's. Any new call layer shifts which frame is read.
				StackTraceElement[] aelements = Thread.currentThread().getStackTrace();
				synchronized (logArgs) {
					logArgs[1] = aelements[4].getLineNumber();
					logArgs[0] = logTag;
					// Gives "tag line", e.g. "Net 42". DeviceLogFormatter prints this as the source
					// column.
					record.setSourceClassName(String.format("%s %s", logArgs));
				}
				record.setSourceMethodName("");
				logger.log(record);
			}
		}
		// Logcat always gets the message, whatever the level or writeToFile.
		Log.println(priority.getPriority(), logTag, message != null ? message : "message NULL");
	}

	/**
	 * Logs specified message in verbose level.
	 * 
	 * @param logTag
	 * @param message
	 */
	public static void verbose(String logTag, String message) {
		log(LogLevel.VERBOSE, message, logTag, true);
	}

	/**
	 * Logs formatted message in verbose level. Nothing is logged if no format arguments
	 * are given.
	 * 
	 * @param logTag
	 * @param message
	 * @param objArgs
	 */
	public static void verbose(String logTag, String message, Object... objArgs) {
		// Calls with two arguments bind to the non-varargs overload. This branch only sees zero
		// arguments when an empty array is passed, and then logs nothing.
		if (objArgs.length > 0) {
			log(LogLevel.VERBOSE, String.format(message, objArgs), logTag, true);
		}
	}

	/**
	 * Logs specified message in debug level.
	 * 
	 * @param logTag
	 * @param message
	 */
	public static void debug(String logTag, String message) {
		log(LogLevel.DEBUG, message, logTag, true);
	}

	/**
	 * Logs specified message in info level.
	 * 
	 * @param logTag
	 * @param message
	 */
	public static void info(String logTag, String message) {
		log(LogLevel.INFO, message, logTag, true);
	}

	/**
	 * Logs specified message in warning level.
	 * 
	 * @param logTag
	 * @param message
	 */
	public static void warn(String logTag, String message) {
		log(LogLevel.WARN, message, logTag, true);
	}

	/**
	 * Logs specified message in error level.
	 * 
	 * @param logTag
	 * @param message
	 */
	public static void error(String logTag, String message) {
		log(LogLevel.ERROR, message, logTag, true);
	}

	/**
	 * Logs throwable and traceback in debug level.
	 * 
	 * @param logTag
	 * @param throwable
	 */
	public static void debug(String logTag, Throwable throwable) {
		log(LogLevel.DEBUG, stackTraceToString(throwable), logTag, true);
	}

	/**
	 * Logs throwable and traceback in warning level.
	 * 
	 * @param logTag
	 * @param throwable
	 */
	public static void warn(String logTag, Throwable throwable) {
		log(LogLevel.WARN, stackTraceToString(throwable), logTag, true);
	}

	/**
	 * Logs throwable and traceback in verbose level.
	 * 
	 * @param logTag
	 * @param throwable
	 */
	public static void verbose(String logTag, Throwable throwable) {
		log(LogLevel.VERBOSE, stackTraceToString(throwable), logTag, true);
	}

	/**
	 * Logs throwable and traceback in info level.
	 * 
	 * @param logTag
	 * @param throwable
	 */
	public static void info(String logTag, Throwable throwable) {
		log(LogLevel.INFO, stackTraceToString(throwable), logTag, true);
	}

	/**
	 * Logs throwable and traceback in warning level and specified message.
	 * 
	 * @param logTag
	 * @param throwable
	 * @param message
	 */
	public static void warn(String logTag, Throwable throwable, String message) {
		// The message and the trace become two separate records, each with its own timestamp and
		// source prefix.
		log(LogLevel.WARN, message, logTag, true);
		log(LogLevel.WARN, stackTraceToString(throwable), logTag, true);
	}

	/**
	 * Logs throwable and traceback in verbose level and specified message.
	 * 
	 * @param logTag
	 * @param throwable
	 * @param message
	 */
	public static void verbose(String logTag, Throwable throwable, String message) {
		log(LogLevel.VERBOSE, message, logTag, true);
		log(LogLevel.VERBOSE, stackTraceToString(throwable), logTag, true);
	}

	/**
	 * Logs throwable and traceback in debug level and specified message.
	 * 
	 * @param logTag
	 * @param throwable
	 * @param message
	 */
	public static void debug(String logTag, Throwable throwable, String message) {
		log(LogLevel.DEBUG, message, logTag, true);
		log(LogLevel.DEBUG, stackTraceToString(throwable), logTag, true);
	}

	/**
	 * Logs throwable and traceback in info level and specified message.
	 * 
	 * @param logTag
	 * @param throwable
	 * @param message
	 */
	public static void info(String logTag, Throwable throwable, String message) {
		log(LogLevel.INFO, message, logTag, true);
		log(LogLevel.INFO, stackTraceToString(throwable), logTag, true);
	}

	/**
	 * Logs throwable and traceback in error level.
	 * 
	 * @param logTag
	 * @param throwable
	 */
	public static void error(String logTag, Throwable throwable) {
		log(LogLevel.ERROR, stackTraceToString(throwable), logTag, true);
	}

	/**
	 * Logs throwable and traceback in error level and specified message.
	 * 
	 * @param logTag
	 * @param throwable
	 * @param message
	 */
	public static void error(String logTag, Throwable throwable, String message) {
		log(LogLevel.ERROR, message, logTag, true);
		log(LogLevel.ERROR, stackTraceToString(throwable), logTag, true);
	}

	/**
	 * Converts a throwable to string with traceback.
	 * @param e
	 * @return
	 */
	private static String stackTraceToString(Throwable e) {
		// A null throwable yields an empty message rather than an exception.
		String stringStackTrace = "";
		if (e != null) {
			StringWriter stringWriter = new StringWriter();
			e.printStackTrace(new PrintWriter(stringWriter));
			stringStackTrace = stringWriter.toString();
		}
		return stringStackTrace;
	}

	/**
	 * Private tag used by logger itself
	 */
	private static final String LOG_TAG = "ARMLog";

	/**
	 * Initialize the logger and sets the level depending on the settings. Call this only once per
	 * application lifetime.
	 * 
	 * @throws IOException
	 */
	public static synchronized void init(Context context) throws IOException {
		Log.v(LOG_TAG, "init()");

		// A second call only warns. It reloads neither the level nor the file handler.
		if (logger == null) {
			formatter = new DeviceLogFormatter(context);
			// Must run before setLevel below, so the JUL logger starts with the configured level.
			loadLevel();
			java.util.logging.Logger newLogger = java.util.logging.Logger
					.getLogger("welririo.logger");
			newLogger.setLevel(level);
			logger = newLogger;
			// The receiver is registered once per process and kept in a static field.
			if (mediaReceiver == null) {
				mediaReceiver = new MediaMountReceiver();
				IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
				// Media-mount broadcasts carry a file: data URI. A filter without a data scheme
				// would not match them.
				filter.addDataScheme("file");
				context.registerReceiver(mediaReceiver, filter);
				// Separate filter because this custom action carries no data, and a filter with a
				// scheme would reject it.
				IntentFilter filter2 = new IntentFilter("com.welririo.client.EXTERNAL_STORAGE_PERMISSIONS_GRANTED_ACTION");
				context.registerReceiver(mediaReceiver, filter2);
			}
			// Must come after logger is assigned, because reinitFileHandler uses logger.
			reinitFileHandler(context);
		} else {
			Log.w(LOG_TAG, "Logger already initialized");
		}
	}

	/**
	 * Returns the base path of the active log file, or null if the log directory cannot be
	 * created. It logs with writeToFile=false so it never writes to the file whose handler is
	 * being set up.
	 */
	public static String logFilePath() {
		FileStorage fileStorage = ServiceLocator.getFileStore();
		String logFilePath = fileStorage.getBaseDirectory() + File.separator + "welririo_logs";
		try {
			log(LogLevel.VERBOSE, "Using log path " + logFilePath, LOG_TAG, false);
			if (!fileStorage.exists(logFilePath))
				fileStorage.createDirectory(logFilePath);
			return logFilePath + File.separator + "welririo.log";
		} catch (FileOperationException e) {
			log(LogLevel.VERBOSE, "Cannot create log directory", LOG_TAG, false);
		}
		return null;
	}

	/**
	 * Unknown values from settings fall back to VERBOSE through fromPriority.
	 */
	private static void loadLevel() {
		int priority = ServiceLocator.getSettings().getLogSeverity();
		level = LogLevel.fromPriority(priority);
		Log.d(LOG_TAG, "Settings loaded, level=" + level.getName());
	}

	/**
	 * Loads log priority from settings and sets it as current level if the logger has been
	 * initialized and the priority has changed.
	 */
	public static void refreshLevel() {
		// The settings value is compared with intValue (0-4), the same key fromPriority uses.
		// Before init this does nothing, since init loads the level itself.
		int priority = ServiceLocator.getSettings().getLogSeverity();
		if (logger != null) {
			if (priority != level.intValue()) {
				level = LogLevel.fromPriority(priority);
				logger.setLevel(level);
				log(LogLevel.DEBUG, "Settings updated, level=" + level.getName(),
						LOG_TAG, false);
			}
		}
	}

	/**
	 * Replaces the file handler of the Logger, e.g. when storage becomes available.
	 */
	private static synchronized void reinitFileHandler(Context context) throws IOException {

		Log.v(LOG_TAG, "reinitFileHandler()");
		// First close & remove previous handlers
		for (Handler handler : logger.getHandlers()) {
			try {
				handler.close();
			} catch (SecurityException e1) {
				Log.e(LOG_TAG, "Cannot close file handler!", e1);
			}
			logger.removeHandler(handler);
		}
		final String logFilePath = logFilePath();
		if (TextUtils.isEmpty(logFilePath)) {
			Log.w(LOG_TAG, "File storage NOT available");
		} else {
			// Up to 1,000,000 bytes per file and 2 generations, appending. With no %g in the
			// pattern, the files become "welririo.log.0" (current) and "welririo.log.1"
			// (previous), which DefaultLogSender reads. That is about 2 MB in total.
			int logFileMaxSizeBytes = 1000 * 1000;
			FileHandler handler = new FileHandler(logFilePath, logFileMaxSizeBytes, 2, true);
			// Covers the case where this runs without the formatter having been set.
			if (formatter == null) {
				formatter = new DeviceLogFormatter(context);
			}
			handler.setFormatter(formatter);
			logger.addHandler(handler);
		}
	}

	/**
	 * Reopens the log file once storage becomes usable, e.g. after a mount or a permission grant,
	 * since logFilePath may have returned null earlier.
	 */
	private static final class MediaMountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ensure right action
			if (!Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) &&
					!"com.welririo.client.EXTERNAL_STORAGE_PERMISSIONS_GRANTED_ACTION"
							.equals(intent.getAction())) {
				Log.w(LOG_TAG, "Unexpected action: " + intent.getAction());
				return;
			}
			Log.d(LOG_TAG, "Media mounted or storage permissions granted, performing reinit");
			try {
				reinitFileHandler(context);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error performing reinit", e);
			}
		}
	}

	public static JobLogger createJobLogger() {
		return new JobLoggerAdapter();
	}

	/**
	 * Maps Android priorities to the matching ArmLogger calls. ASSERT and any other value are
	 * dropped.
	 */
	private static class JobLoggerAdapter implements JobLogger {

		@Override
		public void log(int priority, String tag, String message, Throwable throwable) {

			switch (priority) {
				case Log.ASSERT:
					break;
				case Log.DEBUG:
					if (throwable == null) {
						debug(tag, message);
					} else {
						debug(tag, throwable, message);
					}
					break;
				case Log.ERROR:
					if (throwable == null) {
						error(tag, message);
					} else {
						error(tag, throwable, message);
					}
					break;
				case Log.INFO:
					if (throwable == null) {
						info(tag, message);
					} else {
						info(tag, throwable, message);
					}
					break;
				case Log.VERBOSE:
					if (throwable == null) {
						verbose(tag, message);
					} else {
						verbose(tag, throwable, message);
					}
					break;
				case Log.WARN:
					if (throwable == null) {
						warn(tag, message);
					} else {
						warn(tag, throwable, message);
					}
					break;
			}
		}
	}
}
