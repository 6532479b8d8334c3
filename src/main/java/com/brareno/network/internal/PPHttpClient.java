/*
 * Wraps one HttpURLConnection for a single request and response. A caller opens it with create,
 * then calls configure, setHeader and at most one body writer, and then connect. For https, create
 * installs a TLS socket factory whose trust manager delegates to the platform's default X.509
 * trust store. connect stores the status code, and readResponse uses it to choose between
 * returning the decoded body and throwing PPNetworkException. disconnect releases the connection
 * and resets that code to -1. Request properties must be set before a writer opens the output
 * stream, because the connection rejects header changes once it is connected.
 */
package com.brareno.network.internal;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.util.PPStreamUtil;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.network.multipart.PPMultipartRequestEntity;
import com.brareno.network.multipart.PPPart;
import com.brareno.network.util.PPUriUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PPHttpClient {
	private static final PPLogger logger = PPLoggerFactory.getLogger(PPHttpClient.class);

	private HttpURLConnection mUrlConnection = null;
	/**
	 * Holds -1 until connect reads a status, and returns to -1 after disconnect; readResponse
	 * treats -1 as a failure.
	 */
	private int mResponseCode = -1;

	private static final int DEFAULT_CONNECTION_TIMEOUT = 1000 * 5;
	private static final int DEFAULT_READ_TIMEOUT = 1000 * 10;

	private static final TrustManager[] SIMPLE_TRUST_MANAGERS;

	static {
		// Built once when the class loads and shared by every https connection; a null keystore
		// makes the factory load the platform's default trust store.
		SIMPLE_TRUST_MANAGERS = new TrustManager[] { new PPX509TrustManager(null) };
	}

	// checks the host name with the platform's default verifier
	private final static HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}

	};

	/**
	 * create the http connection object.
	 * @param url
	 * @throws Throwable
	 */
	public void create(Uri url) throws Throwable {

		if ("https".equalsIgnoreCase(url.getScheme())) {
			mUrlConnection = (HttpsURLConnection) new URL(url.toString()).openConnection();

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is presented; server chains are checked
			// by PPX509TrustManager.
			sslContext.init(null, SIMPLE_TRUST_MANAGERS, new SecureRandom());
			((HttpsURLConnection) mUrlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
			((HttpsURLConnection) mUrlConnection).setHostnameVerifier(DEFAULT_VERIFIER);
		} else {
			mUrlConnection = (HttpURLConnection) new URL(url.toString()).openConnection();
		}
	}

	/**
	 * set the connection parameters
	 *
	 * @param method - GET, POST, PUT, DELETE
	 * @throws Throwable
	 */
	public void configure(String method) throws Throwable {
		mUrlConnection.setRequestMethod(method);
		mUrlConnection.setDoInput(true);
		mUrlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
		mUrlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
		// Redirects are not followed, so a 3xx status reaches readResponse unchanged; because it
		// is below 400, its body is returned as a normal result.
		mUrlConnection.setInstanceFollowRedirects(false);
		mUrlConnection.setRequestProperty("Connection", "keep-alive");
	}

	/**
	 * set the request header
	 *
	 * @param header
	 */
	public void setHeader(Map<String, Object> header) {
		Iterator<String> itr = header.keySet().iterator();
		while (itr.hasNext()) {
			String name = itr.next();
			// Null values are skipped and the rest are sent through toString, so an Integer 5
			// becomes "5"; setting a name again replaces the earlier value.
			Object value = header.get(name);
			if (value == null) {
				continue;
			}
			mUrlConnection.setRequestProperty(name, header.get(name).toString());
		}
	}

	/**
	 * write the post parameter to the output stream
	 *
	 * @param paramMap
	 * @throws Throwable
	 */
	public void writePostParam(Map<String, Object> paramMap) throws Throwable {
		String postParamString;

		// set the default value.
		mUrlConnection.setRequestProperty("Content-Length", "0");
		// If the map is empty, Content-Length stays "0" and no body is written.
		mUrlConnection.setDoOutput(true);

		// convert the parameter map into the string.
		if (!paramMap.isEmpty()) {
			// The encoded string's length becomes the fixed streaming length, so the body is sent
			// without buffering the whole request.
			postParamString = PPUriUtil.appendUrlParam(paramMap);

			int contentLength = postParamString.length();
			if (contentLength > 0) {
				mUrlConnection.setFixedLengthStreamingMode(contentLength);
				mUrlConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));
			}

			if (!TextUtils.isEmpty(postParamString)) {
				mUrlConnection.getOutputStream().write(postParamString.getBytes("UTF-8"));
			}
		}
	}

	/**
	 * write the multi-part to the output stream
	 *
	 * @param partSet
	 * @throws Throwable
	 */
	public void writeMultiPart(Set<PPPart> partSet) throws Throwable {
		// set the default value.
		mUrlConnection.setRequestProperty("Content-Length", "0");
		mUrlConnection.setDoOutput(true);

		PPMultipartRequestEntity mre = new PPMultipartRequestEntity(partSet);
		mUrlConnection.setRequestProperty("Content-Type", mre.getContentType());

		long contentLength = mre.getContentLength();
		if (contentLength > 0) {
			// The long overload of setFixedLengthStreamingMode exists only from API 19; older
			// versions take an int, so the length is cast there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				mUrlConnection.setFixedLengthStreamingMode(contentLength);
			} else {
				mUrlConnection.setFixedLengthStreamingMode((int) contentLength);
			}
			
			// When the entity reports a length of 0, nothing is written and the header keeps its
			// default of "0".
			mUrlConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));
			mre.writeRequest(mUrlConnection.getOutputStream());
		}
	}

	public void connect() throws Throwable {
		try {
			// If this read throws IOException, the code is read a second time; if that also
			// throws, the exception leaves connect and mResponseCode keeps its earlier value.
			mResponseCode = mUrlConnection.getResponseCode();
		} catch (IOException e) {
			mResponseCode = mUrlConnection.getResponseCode();
		}
	}

	/**
	 * get the http response result and status code
	 *
	 * @return
	 * @throws Throwable
	 */
	public String readResponse() throws Throwable {
		// For example, after connect stored 404, this branch throws PPNetworkException with 404
		// and a stream over the copied error body; a -1 left by a missing connect also lands here.
		if (mResponseCode == -1 || mUrlConnection.getResponseCode() >= 400) {
			// The body is copied now: disconnect closes the stream before the exception reads it.
			InputStream errorStream = mUrlConnection.getErrorStream();
			throw new PPNetworkException(mUrlConnection.getResponseCode(), errorStream == null ? null
					: new ByteArrayInputStream(PPStreamUtil.readStreamToString(errorStream).getBytes("UTF-8")));
		} else {
			// The body is decompressed here only when the server sends a gzip Content-Encoding
			// header; any other encoding is returned as read.
			if ("gzip".equalsIgnoreCase(mUrlConnection.getContentEncoding())) {
				return PPStreamUtil.readStreamToString(new GZIPInputStream(mUrlConnection.getInputStream()));
			} else {
				return PPStreamUtil.readStreamToString(mUrlConnection.getInputStream());
			}
		}
	}

	public void disconnect() {
		if (mUrlConnection != null) {
			mUrlConnection.disconnect();
		}

		// The reset makes a later readResponse without a new connect take the error branch.
		mResponseCode = -1;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public Map<String, List<String>> getResponseHeaders() {
		return mUrlConnection.getHeaderFields();
	}

	public String getResponseMessage() throws Throwable {
		return mUrlConnection.getResponseMessage();
	}

	private static final class PPX509TrustManager implements X509TrustManager {

		private X509TrustManager standardTrustManager;

		/**
		 * Any failure while building the delegate is logged and leaves it null instead of
		 * propagating out of the static initializer.
		 */
		private PPX509TrustManager(KeyStore keystore) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
				tmf.init(keystore);
				TrustManager trustManagers[] = tmf.getTrustManagers();
				if (trustManagers == null || trustManagers.length == 0) {
					throw new NoSuchAlgorithmException("no trust manager found.");
				}
				// Only the first manager the factory returns is used as the delegate.
				standardTrustManager = (X509TrustManager) trustManagers[0];
			} catch (Exception e) {
				logger.d("failed to initialize the standard trust manager: " + e.getMessage());
				standardTrustManager = null;
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			// non-use
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			if (certificates == null) {
				throw new IllegalArgumentException("there were no certificates.");
			}

			// Without a delegate, every server chain is rejected, so https handshakes made through
			// this client fail.
			if (standardTrustManager == null) {
				throw new CertificateException("there were certificates but no trust manager found.");
			}
			standardTrustManager.checkServerTrusted(certificates, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

	}
}
