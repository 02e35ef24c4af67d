package com.elneto.bureau.api;

/**
 * A failed request: no network, an I/O error or an HTTP status other than 200.
 */
public class AppException extends Exception {

	private AppException(String message, Exception cause) {
		super(message, cause);
	}

	public static AppException network(Exception e) {
		return new AppException(e.getMessage(), e);
	}

	public static AppException http(int statusCode) {
		return new AppException("HTTP status " + statusCode, null);
	}

	public static AppException http(Exception e) {
		return new AppException(e.getMessage(), e);
	}
}
