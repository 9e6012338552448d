// Stand-in for the Dropbox v1 SDK's sign-in activity: no sign-in screen; when started it asks the
// stand-in server (system property "dropbox.server") for a token pair, keeps it as the sign-in result
// that AndroidAuthSession reads, and finishes.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.client2.session.AccessTokenPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class AuthActivity extends Activity {

	static volatile AccessTokenPair sResultToken;
	static volatile String sResultUid;

	static void clearResult() {
		sResultToken = null;
		sResultUid = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clearResult();
		final String server = AndroidAuthSession.getStandInServer();
		// Without the property this finishes at once with no result and shows no sign-in screen,
		// unlike the real activity. A failed request also leaves no result.
		if (server != null) {
			// The request runs off the main thread, where Android forbids network access.
			Thread signIn = new Thread(new Runnable() {
				public void run() {
					try {
						Map<String, String> answer = requestAccessToken(server);
						sResultUid = answer.get("uid");
						sResultToken = new AccessTokenPair(answer.get("oauth_token"), answer.get("oauth_token_secret"));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			signIn.start();
			try {
				signIn.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		finish();
	}

	/** POSTs to the server's token endpoint and returns its form-encoded answer as a map. */
	public static Map<String, String> requestAccessToken(String server) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server + "/1/oauth/access_token").openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.getOutputStream().close();
			if (connection.getResponseCode() != 200) {
				throw new IOException("Token request answered " + connection.getResponseCode());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			Map<String, String> answer = new HashMap<String, String>();
			for (String pair : body.toString("UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					answer.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			if (answer.get("oauth_token") == null || answer.get("oauth_token_secret") == null) {
				throw new IOException("Token answer without a token pair");
			}
			return answer;
		} finally {
			connection.disconnect();
		}
	}
}
