// Stand-in for the ksoap2 library: only what this app uses.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/** POSTs the envelope's request; a 200 reply or a 500 fault fills envelope.bodyIn, anything else throws IOException. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] body = envelope.writeRequest().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int code = conn.getResponseCode();
			if (code != 200 && code != 500) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = code == 200 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				throw new IOException("HTTP " + code + " without a body from " + url);
			}
			try {
				envelope.parseResponse(in);
			} catch (XmlPullParserException e) {
				// Parse errors come out as IOException here, where ksoap2 lets the
				// XmlPullParserException itself propagate.
				throw new IOException("not a SOAP response (HTTP " + code + ")", e);
			} finally {
				in.close();
			}
			if (code != 200 && !(envelope.bodyIn instanceof SoapFault)) {
				throw new IOException("HTTP " + code + " without a SOAP fault from " + url);
			}
		} finally {
			conn.disconnect();
		}
	}
}
