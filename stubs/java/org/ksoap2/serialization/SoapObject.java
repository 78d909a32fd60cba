// Stand-in for the ksoap2 library: only what this app uses.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(PropertyInfo property) {
		properties.add(property);
		return this;
	}

	public String getNamespace() { return namespace; }
	public String getName() { return name; }
	/** In the order added. */
	public List<PropertyInfo> getProperties() { return properties; }
}
