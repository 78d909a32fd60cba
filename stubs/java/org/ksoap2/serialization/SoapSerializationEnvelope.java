// Stand-in for the ksoap2 library: only what this app uses (SOAP 1.1, .NET style).
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/**
	 * Never read here, whereas in ksoap2 false makes properties namespace-qualified and typed.
	 */
	public boolean dotNet;
	public String xsd = "http://www.w3.org/2001/XMLSchema";
	private Object bodyOut;
	private final Map<Class<?>, Marshal> marshals = new HashMap<Class<?>, Marshal>();

	/** Only VER11 is supported; the request is always written .NET style (unqualified, untyped properties). */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * Namespace and name are dropped and readInstance is never called, so mapped types are only
	 * written, not read back from responses as in ksoap2.
	 */
	public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
		marshals.put(clazz, marshal);
	}

	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		return bodyIn;
	}

	@Override
	public String writeRequest() throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + ENV + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>");
		sb.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
		for (PropertyInfo p : request.getProperties()) {
			Object value = p.getValue();
			if (value == null) {
				sb.append('<').append(p.getName()).append("/>");
				continue;
			}
			sb.append('<').append(p.getName()).append('>');
			Marshal marshal = marshals.get(value.getClass());
			if (marshal != null) {
				StringWriter out = new StringWriter();
				XmlSerializer serializer;
				try {
					serializer = XmlPullParserFactory.newInstance().newSerializer();
				} catch (XmlPullParserException e) {
					throw new IOException(e);
				}
				serializer.setOutput(out);
				marshal.writeInstance(serializer, value);
				serializer.flush();
				sb.append(out);
			} else {
				sb.append(escape(String.valueOf(value)));
			}
			sb.append("</").append(p.getName()).append('>');
		}
		sb.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
