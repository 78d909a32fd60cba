// Stand-in for the ksoap2 library: only what this app uses.
package org.ksoap2.serialization;

public class PropertyInfo {
	private String name;
	private Object value;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Object getValue() { return value; }
	public void setValue(Object value) { this.value = value; }
	public void setType(Object type) { } // values are written untyped, marshalled by their class
}
