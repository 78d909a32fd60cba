/*
 * Represents one booked trip and moves it between a JSON object, a row in the SQLite trips table
 * and objects read back from that table. In JSON the dates use yyyy-MM-dd HH:mm:ss, but in the
 * database they use Date.toString text, which getAllTrips parses back. The notes reach JSON only.
 * The database methods use an open SQLiteDatabase that the caller supplies.
 */
package lct.belrara.models;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Trip implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The row id from the trips table. It stays 0 until it is set or loaded by getAllTrips, and
	 * delete matches rows on it.
	 */
	int id;
	String From = "";
	Double FromLat = 0.0;
	Double FromLng = 0.0;
	String To = "";
	Double ToLat = 0.0;
	Double ToLng = 0.0;
	Double Price = 0.0;
	Date RsvDateTime = new Date();
	Date PickupDateTime = new Date();
	boolean CreditCard = false;
	int Car_id = 0;
	String Car_description = "";
	String notes;
	String Guid;
	
	@SuppressLint("SimpleDateFormat")
	public JSONObject getJsonObj(){
		
		JSONObject tripObj = new JSONObject();
		// Formats in the device's default time zone, so a local pickup at 2 PM is sent as 14:00:00
		// with no zone mark.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			
			tripObj.put("from", From);
			tripObj.put("from_lat", FromLat);
			tripObj.put("from_lng", FromLng);
			tripObj.put("to", To);
			tripObj.put("to_lat", ToLat);
			tripObj.put("to_lng", ToLng);
			tripObj.put("price", Price);
			tripObj.put("notes", notes);
			tripObj.put("rsv_datetime", formatter.format(RsvDateTime));
			tripObj.put("pickup_datetime", formatter.format(PickupDateTime));
			// Sent as 1 or 0 instead of a JSON boolean. The car keys below are flat names that
			// contain a dot, not a nested object.
			tripObj.put("credit_card", CreditCard ? 1:0);
			tripObj.put("car.id", Car_id);
			tripObj.put("car.description", Car_description);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return tripObj;
	}
	
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public String getGuid() {
		return Guid;
	}
	public void setGuid(String id) {
		this.Guid = id;
	}
	
	public String getFrom() {
		return From;
	}
	public void setFrom(String From) {
		this.From = From;
	}
	public Double getFromLat() {
		return FromLat;
	}
	public void setFromLat(Double FromLat) {
		this.FromLat = FromLat;
	}
	public Double getFromLng() {
		return FromLng;
	}
	public void setFromLng(Double FromLng) {
		this.FromLng = FromLng;
	}
	public String getTo() {
		return To;
	}
	public void setTo(String To) {
		this.To = To;
	}
	public Double getToLat() {
		return ToLat;
	}
	public void setToLat(Double ToLat) {
		this.ToLat = ToLat;
	}
	public Double getToLng() {
		return ToLng;
	}
	public void setToLng(Double ToLng) {
		this.ToLng = ToLng;
	}
	public Double getPrice() {
		return Price;
	}
	public void setPrice(Double Price) {
		this.Price = Price;
	}
	public Date getRsvDateTime() {
		return RsvDateTime;
	}
	public void setRsvDateTime(Date RsvDateTime) {
		this.RsvDateTime = RsvDateTime;
	}
	public Date getPickupDateTime() {
		return PickupDateTime;
	}
	public void setPickupDateTime(Date PickupDateTime) {
		this.PickupDateTime = PickupDateTime;
	}
	public boolean isCreditCard() {
		return CreditCard;
	}
	public void setCreditCard(boolean CreditCard) {
		this.CreditCard = CreditCard;
	}
	public int getCarId() {
		return Car_id;
	}
	public void setCarId(int car_id) {
		Car_id = car_id;
	}
	public String getCarDescription() {
		return Car_description;
	}
	public void setCarDescription(String car_description) {
		Car_description = car_description;
	}
	
	/**
	 * Inserts a new row on every call, even for a trip that was already saved. It returns the row
	 * id from SQLiteDatabase.insert, which is -1 on failure. The id and notes are not written.
	 */
	public long save(SQLiteDatabase db){
		
		ContentValues values = new ContentValues();
		
		values.put("Guid", Guid);
		values.put("FromAdd", From);
		values.put("FromLat", FromLat);
		values.put("FromLng", FromLng);
		values.put("ToAdd", To);
		values.put("ToLat", ToLat);
		values.put("ToLng", ToLng);
		values.put("Price", Price);
		values.put("RsvDateTime", RsvDateTime.toString());
		values.put("PickupDateTime", PickupDateTime.toString());
		values.put("CreditCard", (CreditCard ? 1 : 0));
		values.put("Car_id", Car_id);
		values.put("Car_description", Car_description);
		
		return db.insert("trips", null, values);
	}

	public void delete(SQLiteDatabase db){
		// Removes the row whose id equals this trip's id. With the default of 0, it removes only a
		// row stored with id 0, if there is one.
		db.delete("trips", "id ="+id, null);
	}
	
	public void deleteByGuid(SQLiteDatabase db){
		// A null Guid matches no row
		if (Guid == null) {
			return;
		}
		db.delete("trips", "Guid = ?", new String[]{Guid});
	}
	
	public static List<Trip> getAllTrips(SQLiteDatabase db){
		
		List<Trip> trps = new ArrayList<Trip>();
		// This pattern matches the Date.toString text written by save, which is English in any locale.
		@SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("EE MMM dd HH:mm:ss zzz yyyy", Locale.US);

		// Reads the columns by position: index 0 must be id, 1 to 12 must be From through
		// Car_description, and 13 must be Guid. Changing the table's column order breaks this.
		Cursor c = db.rawQuery("select * from trips order by id asc",null);
		if(c.getCount() > 0){
			// Rows come back in ascending order but are walked from the last one back, so ids 1,
			// 2, 3 give a list ordered 3, 2, 1.
			if(c.moveToLast()){
				do{
					Trip trp= new Trip();
					trp.id = c.getInt(0);
					trp.From = c.getString(1);
					trp.FromLat = c.getDouble(2);
					trp.FromLng = c.getDouble(3);
					trp.To = c.getString(4);
					trp.ToLat = c.getDouble(5);
					trp.ToLng = c.getDouble(6);
					trp.Price = c.getDouble(7);
					try {
						trp.RsvDateTime = format.parse(c.getString(8));
					} catch (Exception ex) {
						// An unparseable or null date falls back to the time of loading, so the
						// rest of the read still completes.
						trp.RsvDateTime = new Date();
						
					} 
					try {
						trp.PickupDateTime = format.parse(c.getString(9));
					} catch (Exception ex) {
						trp.PickupDateTime = new Date();
						
					} 
					// Any stored value other than 1 reads as false.
					trp.CreditCard = (c.getInt(10) == 1 ? true : false);
					trp.Car_id = c.getInt(11);
					trp.Car_description = c.getString(12);
					trp.Guid = c.getString(13);
					trps.add(trp);
				}while(c.moveToPrevious());
			}
		}
		c.close();
		
		return trps;
	}
}
