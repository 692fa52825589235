package com.jalvedex.game;


import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A script's HTTP POST: data is the body (a map as form fields, bytes as they are); param is
 * passed back to func.
 */
public class GameHttpPostRequest extends GameHttpUrlRequest {
	/**
	 * A byte[] is sent as it is, a Map as form fields, and any other value as formData text; null
	 * sends an empty body.
	 */
	private final Object data;

	public GameHttpPostRequest(int requestID, URL url, boolean json, ObjNative func, Object param, int ua, Object data) {
		super(requestID, url, json, func);
		this.param = param;
		this.ua = ua;
		this.data = data;
	}

	@Override
	protected void prepare(HttpURLConnection http) throws IOException {
		super.prepare(http);
		// Form text is encoded as UTF-8. A null body is still written, as zero bytes.
		byte[] body = data instanceof byte[] ? (byte[]) data : data == null ? new byte[0] : formData(data).getBytes("UTF-8");
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		// Only a map gets the form Content-Type; bytes and text go out without one set here.
		if (data instanceof Map)
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Opening the output stream connects, so the method and all headers must be set above it.
		OutputStream out = http.getOutputStream();
		out.write(body);
		out.close();
	}
}
