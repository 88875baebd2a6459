/*
 * Checked exception that pairs a FileErrorCode with an optional message. getErrorMessage returns
 * the message when one was given, and otherwise the code's default description.
 */
package com.welririo.client.systemservices.files;

public class FileOperationException extends Exception {
	private final FileErrorCode errorCode;
	private final String errorMessage;

	/**
	 * The constants carry numeric codes 1 to 8. All have a default description except
	 * OTHER_IO_ERROR, whose description is null.
	 */
	public enum FileErrorCode {
		SOURCE_DOESNT_EXIST(1, "Application cannot read source file(s), possibly it doesn't have rights to do it."),
		SOURCE_UNREADABLE(2, "Source unavailable."),
		DESTINATION_UNWRITABLE(3, "Application cannot write to destination folder, " +
					"possibly app doesn't have rights or SD card is unavailable."),
		OTHER_IO_ERROR(4),
		DELETION_FAILED(5, "Application cannot delete target file/folder, " +
					"possibly app doesn't have rights or SD card is unavailable."),
		SOURCE_NOT_FILE(6, "Source is not a file."),
		SOURCE_NOT_DIRECTORY(7, "Source is not a directory."),
		DIRECTORY_CREATION_FAILED(8, "Failed to create directory.");

		private FileErrorCode(int code, String description) {
			this.code = code;
			this.description = description;
		}

		private FileErrorCode(int code) {
			this.code = code;
			description = null;
		}

		private String description;
		private int code;

		public String getDescription() {
			return description;
		}
	}

	/**
	 * Without a message, the code's description becomes the exception message, and getErrorMessage
	 * falls back to it too; for OTHER_IO_ERROR both are null.
	 */
	public FileOperationException(FileErrorCode errorCode) {
		super(errorCode.getDescription());
		this.errorCode = errorCode;
		this.errorMessage =  null;
	}

	public FileOperationException(FileErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
		this.errorMessage =  message;
	}

	public String getErrorMessage() {
		return errorMessage == null ? errorCode.getDescription() : errorMessage;
	}
}
