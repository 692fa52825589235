package com.jalvedex.game;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A script's HTTP GET (GameHttpRequestManager): func(id, ok, data, param) gets the answer once.
 * With ua set, the request names the app as its User-Agent.
 */
public class GameHttpUrlRequest extends UrlRequest {
	public int id;
	public boolean json;
	public ObjNative func;
	public Object param;
	/**
	 * 0 leaves the connection's default User-Agent; any other value sends the app's tag. The POST
	 * subclass sets it too.
	 */
	int ua;

	public GameHttpUrlRequest(int requestID, URL url, boolean json, ObjNative func) {
		super(url, false);
		this.id = requestID;
		this.json = json;
		this.func = func;
	}

	/** data, when given, is added to the URL's query (a map as name=value pairs). */
	public GameHttpUrlRequest(int requestID, URL url, boolean json, ObjNative func, int ua, Object data) {
		this(requestID, data == null ? url : WebUtils.createURL(url + (url.getQuery() == null ? "?" : "&") + formData(data)), json, func);
		this.ua = ua;
	}

	/** A map as uri-encoded name=value pairs; bytes or text as they are. */
	static String formData(Object data) {
		return data instanceof Map ? GameHttpRequestManager.uri_encode(data) : LangUtils.utf8_decode(data);
	}

	@Override
	protected void prepare(HttpURLConnection http) throws IOException {
		// Runs before the connection is opened; request headers cannot be set once it is.
		if (ua != 0)
			http.setRequestProperty("User-Agent", PapayaConfig.TAG + "/" + PapayaConfig.SUB_VERSION);
	}
}
