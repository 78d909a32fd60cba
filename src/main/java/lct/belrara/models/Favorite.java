/*
 * Plain holder for a saved place: a description, an address, and a latitude and longitude kept as
 * strings. FavoriteAdapter shows the description and the address.
 */
package lct.belrara.models;

public class Favorite {
	String desc;
	String address;
	String lat;
	String lng;

	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
}
