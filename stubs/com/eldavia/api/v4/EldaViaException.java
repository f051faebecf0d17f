package com.eldavia.api.v4;

/**
 * Stand-in for the web music-metadata API client's exception: an API call that failed, with the
 * API's message.
 */
public class EldaViaException extends Exception {

	public EldaViaException(String message) {
		super(message);
	}
}
