// Stand-in for the ksoap2 library: only what this app uses (SOAP 1.1, .NET style).
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** After a call: a SoapPrimitive result, a SoapFault, or null when the body has no result element. */
	public Object bodyIn;

	/** The complete request document. */
	public abstract String writeRequest() throws IOException;

	/** Reads a response document into bodyIn. */
	public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
		bodyIn = null;
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(in, null);
		int ev;
		while ((ev = p.next()) != XmlPullParser.START_TAG || !"Body".equals(p.getName()) || !ENV.equals(p.getNamespace())) {
			if (ev == XmlPullParser.END_DOCUMENT) {
				throw new IOException("no SOAP Body in response");
			}
		}
		if (!nextChild(p)) {
			return;
		}
		if ("Fault".equals(p.getName()) && ENV.equals(p.getNamespace())) {
			String faultstring = null;
			while (nextChild(p)) {
				String text = readText(p);
				if ("faultstring".equals(p.getName())) {
					faultstring = text;
				}
			}
			// Only faultstring is read, where ksoap2 also reads faultcode, faultactor and detail.
			bodyIn = new SoapFault(faultstring);
		} else if (nextChild(p)) {
			// bodyIn is the primitive itself, taken from the first element inside the response
			// element, where ksoap2 keeps the response as a SoapObject and getResponse returns its
			// first property.
			bodyIn = new SoapPrimitive(readText(p));
		}
	}

	/** Moves to the next child element of the current element; false at the current element's end tag. */
	private static boolean nextChild(XmlPullParser p) throws IOException, XmlPullParserException {
		while (true) {
			switch (p.next()) {
			case XmlPullParser.START_TAG: return true;
			case XmlPullParser.END_TAG: return false;
			case XmlPullParser.END_DOCUMENT: throw new IOException("truncated SOAP response");
			default: break; // whitespace and other text between elements is skipped
			}
		}
	}

	/** All text inside the current element; leaves the parser on its end tag. */
	private static String readText(XmlPullParser p) throws IOException, XmlPullParserException {
		StringBuilder sb = new StringBuilder();
		int depth = p.getDepth();
		while (true) {
			int ev = p.next();
			if (ev == XmlPullParser.TEXT) {
				sb.append(p.getText());
			} else if (ev == XmlPullParser.END_TAG && p.getDepth() == depth) {
				return sb.toString();
			} else if (ev == XmlPullParser.END_DOCUMENT) {
				throw new IOException("truncated SOAP response");
			}
		}
	}
}
