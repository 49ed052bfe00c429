/*
 * Supplies a DefaultHttpClient that HttpHelper prepares via initializeHttpClient before calling
 * getHttpClient.
 */
package com.torlaren.minhang.yuan.net;

import org.apache.http.impl.client.DefaultHttpClient;

public interface HttpConfiguration {

	public void initializeHttpClient();

	public DefaultHttpClient getHttpClient();
	
}
