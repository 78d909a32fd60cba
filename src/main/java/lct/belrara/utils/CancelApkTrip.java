/*
 * Sends a SOAP 1.1 CancelApkTrip call to CompanyConfig.URL and returns the response text as the
 * result. Any exception in the call turns the result into "Error". On the UI thread, onPostExecute
 * then deletes the trip from the database and from the adapter's list, and refreshes the list.
 */
package lct.belrara.utils;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import lct.belrara.models.Trip;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Sends a cancel request with params[0] as guid and params[1] as phone, then removes the trip
 * locally unless the request failed.
 */
public class CancelApkTrip extends AsyncTask<String, Integer, String> {
	
	PastBookAdapter adapter = null;
	SQLiteDatabase db = null;
	Trip t = null;
	
	public CancelApkTrip(PastBookAdapter adapter, Trip t, SQLiteDatabase db) {
		this.adapter = adapter;
		this.t = t;
		this.db = db;
	}
	
	/**
	 * With this constructor db, adapter and t stay null, so the call is sent but nothing is
	 * changed locally.
	 */
	public CancelApkTrip() {
		
	}

	@Override
	protected String doInBackground(String... params){
		
			String s = "";
			
			try {

			String guid_str = params[0];
			String phone_str = params[1];
			
			SoapObject request = new
			SoapObject(Config.NAMESPACE, Config.METHOD_CancelTrip);

			PropertyInfo guid = new PropertyInfo();
			guid.setName("guid");
			guid.setValue(guid_str);
			guid.setType(String.class);
			request.addProperty(guid);
			
			PropertyInfo phone = new PropertyInfo();
			phone.setName("phone");
			phone.setValue(phone_str);
			guid.setType(String.class);
			request.addProperty(phone);
			
			SoapSerializationEnvelope envelope = new
			SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Sets the dotNet flag on the envelope, which changes how ksoap2 encodes the request.
			envelope.dotNet = true;
			
			envelope.setOutputSoapObject(request);
			
			// MarshalDouble is registered on the envelope before the call is made.
			MarshalDouble md = new MarshalDouble();
			md.register(envelope);
			HttpTransportSE androidHttpTransport = new
			HttpTransportSE(CompanyConfig.URL);
			
			// Make the soap call.
			androidHttpTransport.call(Config.SOAPACTION_CancelTrip, envelope);
			// Get the soap response
			SoapPrimitive response;
			// A null or non-primitive response throws here and the result becomes "Error", so the
			// trip is kept.
			response = (SoapPrimitive)envelope.getResponse();			
			s = response.toString();
			
		    } catch (Throwable e) {
                 s = "Error";
                 e.printStackTrace();
		    }
		
		return s;
	}

    @Override
    protected void onPostExecute(String result) {
    	// A failed request ("Error") keeps the trip, which the server has not cancelled.
    	if ("Error".equals(result)) {
    		return;
    	}
    	if (db != null) {
    		t.delete(db);
    	}
    	
    	if (adapter != null) {
	    	// remove matches by equals, so t must be an element of the adapter's list for the row
	    	// to disappear.
	    	adapter.data.remove(t);
			adapter.notifyDataSetChanged();
    	}
    }
 }
