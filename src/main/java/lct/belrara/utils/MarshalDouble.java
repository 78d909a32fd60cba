/*
 * Lets ksoap2 send and receive Double properties as xsd:double. register maps the xsd double type
 * to Double and to this marshal, so an envelope uses it only after register has been called on it.
 */
package lct.belrara.utils;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes xsd:double values, so Double properties (such as lat/lon) can be sent.
 */
public class MarshalDouble implements Marshal {

	@Override
	public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException {
		// Surrounding whitespace is trimmed first; text that is not a number throws
		// NumberFormatException.
		return Double.parseDouble(parser.nextText().trim());
	}

	@Override
	public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
		// Uses Double.toString, so 40.7128 is written as 40.7128.
		writer.text(instance.toString());
	}

	@Override
	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(envelope.xsd, "double", Double.class, this);
	}
}
