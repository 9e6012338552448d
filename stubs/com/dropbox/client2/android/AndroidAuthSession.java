// Stand-in for the Android part of the Dropbox v1 SDK (never published to a registry): the session the
// app builds, with the sign-in calls it makes. When the system property "dropbox.server" is set
// ("host:port"), every request goes over plain HTTP to that stand-in server instead of Dropbox.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class AndroidAuthSession extends AbstractSession {

	/** System property naming the stand-in server as "host:port"; unset means the real Dropbox hosts. */
	public static final String SERVER_PROPERTY = "dropbox.server";

	private HttpClient mStandInClient;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		super(appKeyPair, type, accessTokenPair);
	}

	/** True once the sign-in activity has completed with a token pair. */
	public boolean authenticationSuccessful() {
		return AuthActivity.sResultToken != null;
	}

	/** Takes the token pair of the completed sign-in into this session and returns the account's uid. */
	public String finishAuthentication() throws IllegalStateException {
		AccessTokenPair token = AuthActivity.sResultToken;
		if (token == null) {
			throw new IllegalStateException("No completed Dropbox sign-in to finish.");
		}
		setAccessTokenPair(token);
		return AuthActivity.sResultUid;
	}

	/** Forgets any earlier sign-in and starts the sign-in activity. */
	public void startAuthentication(Context context) {
		AuthActivity.clearResult();
		Intent intent = new Intent(context, AuthActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	public void unlink() {
		super.unlink();
		AuthActivity.clearResult();
	}

	static String getStandInServer() {
		String server = System.getProperty(SERVER_PROPERTY);
		return server == null || server.length() == 0 ? null : server;
	}

	private static String hostOf(String server) {
		int colon = server.lastIndexOf(':');
		return colon < 0 ? server : server.substring(0, colon);
	}

	@Override
	public String getAPIServer() {
		String server = getStandInServer();
		// With the property set, the API, content and web servers are all the property's host,
		// unlike the real SDK's separate Dropbox hosts.
		return server == null ? super.getAPIServer() : hostOf(server);
	}

	@Override
	public String getContentServer() {
		String server = getStandInServer();
		return server == null ? super.getContentServer() : hostOf(server);
	}

	@Override
	public String getWebServer() {
		String server = getStandInServer();
		return server == null ? super.getWebServer() : hostOf(server);
	}

	/**
	 * The served client builds https://host:443 URLs; with the stand-in server set, this client routes
	 * every such request over plain HTTP to the server's host and port.
	 */
	@Override
	public synchronized HttpClient getHttpClient() {
		String server = getStandInServer();
		if (server == null) {
			return super.getHttpClient();
		}
		if (mStandInClient == null) {
			int colon = server.lastIndexOf(':');
			final HttpHost target = new HttpHost(hostOf(server),
					colon < 0 ? 80 : Integer.parseInt(server.substring(colon + 1)), "http");
			SchemeRegistry schemes = new SchemeRegistry();
			schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			HttpParams params = new BasicHttpParams();
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(8));
			ConnManagerParams.setMaxTotalConnections(params, 16);
			mStandInClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), null) {
				@Override
				protected HttpRoutePlanner createHttpRoutePlanner() {
					return (host, request, context) -> new HttpRoute(target);
				}
			};
		}
		return mStandInClient;
	}
}
