/*
 * Fetches an artist's genre names with one GET to apiUrl and returns them in the answer's order;
 * network, JSON and API errors all come out as one exception type.
 */
package com.jalneren.equalizer.detect;

import android.content.Context;

import com.eldavia.api.v4.EldaViaException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks an artist's genres up in the web music-metadata API. The answer is
 * {"response":{"status":{"code":0,"message":"..."},"genres":[{"name":"..."},...]}}; a code other
 * than 0 is an error.
 */
public class EldaViaGenreFinder {

	/**
	 * The API's address: the one setting, so that it can point at another server.
	 */
	public static String apiUrl = "http://developer.eldavia.com/api/v4/artist/genres";

	public EldaViaGenreFinder(Context context) {
	}

	public List<String> getGenresForArtist(String artist) throws EldaViaException {
		try {
			// The artist goes in URL-encoded; e.g. "AC DC" becomes name=AC+DC.
			HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + "?name="
					+ URLEncoder.encode(artist, "UTF-8")).openConnection();
			// Statuses of 400 and above read the error body, so the API's own status message can
			// still be reported.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The null check covers a missing error body; reading stops at end of stream, and an
			// empty body then fails as JSON.
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			connection.disconnect();

			JSONObject response = new JSONObject(body.toString("UTF-8")).getJSONObject("response");
			JSONObject status = response.getJSONObject("status");
			if (status.getInt("code") != 0) {
				// A nonzero code throws with the server's message.
				throw new EldaViaException(status.getString("message"));
			}
			JSONArray genres = response.getJSONArray("genres");
			List<String> names = new ArrayList<String>();
			// An empty genres array gives an empty list.
			for (int i = 0; i < genres.length(); i++) {
				names.add(genres.getJSONObject(i).getString("name"));
			}
			return names;
		} catch (IOException e) {
			// Wrapped with the exception's text only; the cause is not passed on.
			throw new EldaViaException(e.toString());
		} catch (JSONException e) {
			throw new EldaViaException(e.toString());
		}
	}
}
