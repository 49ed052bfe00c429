package com.torlaren.minhang.yuan.net;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Shared HTTP client for all requests. The client is built lazily by initializeHttpClient and
 * rebuilt on the next call after the network has changed, so pooled connections of the old
 * network are dropped. Subclasses change the timeouts through getTimeout().
 */
public class DefaultHttpConfiguration implements HttpConfiguration {

	private static final int TIMEOUT = 30 * 1000;

	private static final int MAX_CONNECTIONS = 10;

	private static DefaultHttpConfiguration instance;

	private DefaultHttpClient httpClient;

	private boolean networkStateChanged = false;

	public static synchronized DefaultHttpConfiguration getInstance() {
		if (instance == null) {
			instance = new DefaultHttpConfiguration();
		}
		return instance;
	}

	/**
	 * Connect and socket timeout in milliseconds.
	 */
	protected int getTimeout() {
		return TIMEOUT;
	}

	/**
	 * The current client is closed and a new one built by the next initializeHttpClient.
	 */
	public synchronized void setNetworkStateChanged() {
		networkStateChanged = true;
	}

	@Override
	public synchronized void initializeHttpClient() {
		if (httpClient != null && !networkStateChanged) {
			return;
		}
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, getTimeout());
		HttpConnectionParams.setSoTimeout(params, getTimeout());
		HttpConnectionParams.setTcpNoDelay(params, true);
		// Waiting for a free pooled connection is bounded by the same time.
		ConnManagerParams.setTimeout(params, getTimeout());

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		// Pooled, so the one client can serve requests from several threads at once.
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager(registry);
		manager.setMaxTotal(MAX_CONNECTIONS);
		manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);

		httpClient = new DefaultHttpClient(manager, params);
		networkStateChanged = false;
	}

	@Override
	public synchronized DefaultHttpClient getHttpClient() {
		return httpClient;
	}
}
