package com.jalvedex.amazon;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the co-branded UI (CBUI) URL of a single-use payment pipeline, signed with signature
 * version 2: HmacSHA256 of "GET\nhost\npath\n" and the parameters sorted by name and RFC 3986
 * encoded, keyed with the secret key.
 */
public class AmazonFPSSingleUsePipeline {

	private final String accessKey;
	private final String secretKey;
	/** Sorted by name, as the signature needs. */
	private final Map<String, String> parameters = new TreeMap<String, String>();

	public AmazonFPSSingleUsePipeline(String accessKey, String secretKey) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	/** Sets what every single-use pipeline request must carry. */
	public void setMandatoryParameters(String callerReference, String returnUrl, String transactionAmount) {
		addParameter("callerReference", callerReference);
		addParameter("returnURL", returnUrl);
		addParameter("transactionAmount", transactionAmount);
		addParameter("pipelineName", AmazonConfig.PipelineName);
		addParameter("paymentMethod", AmazonConfig.PaymantMethod);
	}

	public void addParameter(String name, String value) {
		// A later call with the same name replaces the value; a null value is signed as empty text
		// (see encode).
		parameters.put(name, value);
	}

	/** The signed CBUI URL for the parameters set so far. */
	public String getUrl() throws MalformedURLException, SignatureException, UnsupportedEncodingException {
		// A copy, so the four fields below never land in parameters and getUrl can be called
		// again; they override same-named parameters.
		Map<String, String> all = new TreeMap<String, String>(parameters);
		all.put("callerKey", accessKey);
		all.put("version", AmazonConfig.ServiceVersion);
		all.put("signatureMethod", AmazonConfig.SignatureMethod);
		all.put("signatureVersion", AmazonConfig.SignatureVersion);
		URL endpoint = new URL(AmazonConfig.CBUIServiceEndPoint);
		return AmazonConfig.CBUIServiceEndPoint + "?" + signedQuery(endpoint, all, secretKey, "signature");
	}

	/**
	 * The canonical query of the parameters (which name the signature method and version) for a
	 * GET to the endpoint, with their signature appended under signatureName.
	 */
	public static String signedQuery(URL endpoint, Map<String, String> parameters, String secretKey,
			String signatureName) throws SignatureException, UnsupportedEncodingException {
		// Sorted again since callers may pass any map; TreeMap orders by String.compareTo.
		Map<String, String> sorted = new TreeMap<String, String>(parameters);
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			if (query.length() > 0)
				query.append('&');
			query.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		// An endpoint without a path signs as "/".
		String path = endpoint.getPath().length() == 0 ? "/" : endpoint.getPath();
		// Only the host is lower-cased. Example: parameters a=1 and b=2 sign
		// "GET\nhost\n/path\na=1&b=2".
		String toSign = "GET\n" + endpoint.getHost().toLowerCase() + "\n" + path + "\n" + query;
		String signature;
		try {
			Mac mac = Mac.getInstance(AmazonConfig.SignatureMethod);
			mac.init(new SecretKeySpec(secretKey.getBytes(AmazonConfig.DEFAULT_ENCODING), AmazonConfig.SignatureMethod));
			signature = Base64.encodeToString(mac.doFinal(toSign.getBytes(AmazonConfig.DEFAULT_ENCODING)), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			// Rethrown unchanged, so the caller sees the encoding error rather than a
			// SignatureException.
			throw e;
		} catch (Exception e) {
			// Other failures, such as an unknown algorithm or a key init error, become a
			// SignatureException.
			throw new SignatureException("Failed to sign: " + e);
		}
		// The Base64 signature is encoded too (its + / = would break the query) and goes after the
		// sorted pairs, not among them.
		return query + "&" + signatureName + "=" + encode(signature);
	}

	/** RFC 3986 percent-encoding: only letters, digits and "-_.~" stay as they are. */
	private static String encode(String value) throws UnsupportedEncodingException {
		// URLEncoder writes a space as + and a literal + as %2B, so only spaces turn into %20.
		// Example: "a b*~" gives "a%20b%2A~".
		return URLEncoder.encode(value == null ? "" : value, AmazonConfig.DEFAULT_ENCODING)
				.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
