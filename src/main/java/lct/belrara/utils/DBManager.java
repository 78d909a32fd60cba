/*
 * Creates and opens the local SQLite database that holds one trips table. Each row stores a trip's
 * addresses, coordinates, price, times, card flag, car and guid.
 */
package lct.belrara.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManager extends SQLiteOpenHelper {
	private static String name = "BelraRaClientDB";
	/**
	 * Raising this number makes onUpgrade run on the next open of an older database.
	 */
	private static int version = 3;

	private String CreateTable_Trips = 
	"CREATE TABLE trips (id integer primary key AUTOINCREMENT, "
	+ "FromAdd text, "
	+ "FromLat float, "
	+ "FromLng float, "
	+ "ToAdd text, "
	+ "ToLat float, "
	+ "ToLng float, "
	+ "Price float, "
	+ "RsvDateTime text, "
	+ "PickupDateTime text, "
	+ "CreditCard integer, "
	+ "Car_id integer, "
	+ "Car_description text, "
	+ "Guid text)";

	public DBManager(Context context) {
		super(context, name, null, version);		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CreateTable_Trips);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table and creates it again, so every stored trip is lost.
		db.execSQL("DROP TABLE trips;");
		db.execSQL(CreateTable_Trips);
	}
}
