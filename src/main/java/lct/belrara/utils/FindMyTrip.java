/*
 * Sends a SOAP 1.1 findmytrip request with params[0] as guid, params[2] as pukey and params[1] as
 * phone. It returns the response text, null when the server returns no response, or "Error" when
 * the call throws. onPostExecute passes that value to the listener on the UI thread.
 */
package lct.belrara.utils;

import android.content.Context;
import android.os.AsyncTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FindMyTrip extends AsyncTask<String, Integer, String> {
	
	private AsyncTaskCompleteListener<String> callback;
	private Context context;
    
	public FindMyTrip(Context context, AsyncTaskCompleteListener<String> cb) {
	        this.context = context;
	        this.callback = cb;
	    }

	@Override
	protected String doInBackground(String... params){
		
			String s = null;
			Object response = null;
			
			try {

			String guid_str = params[0];
			String phone_str = params[1];
			String pubkey_str = params[2];
			
			SoapObject request = new SoapObject(Config.NAMESPACE, Config.METHOD_TrackCars);
			PropertyInfo guid = new PropertyInfo();
			guid.setName("guid");
			guid.setValue(guid_str);
			guid.setType(String.class);
			request.addProperty(guid);
			
			PropertyInfo pukey = new PropertyInfo();
			pukey.setName("pukey");
			pukey.setValue(pubkey_str);
			guid.setType(String.class);
			request.addProperty(pukey);
			
			PropertyInfo phone = new PropertyInfo();
			phone.setName("phone");
			phone.setValue(phone_str);
			guid.setType(String.class);
			request.addProperty(phone);
			
			SoapSerializationEnvelope envelope = new
			SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			
			envelope.setOutputSoapObject(request);
			
			MarshalDouble md = new MarshalDouble();
			md.register(envelope);
			HttpTransportSE androidHttpTransport = new
			HttpTransportSE(CompanyConfig.URL);
			
			// Make the soap call.
			androidHttpTransport.call(Config.SOAPACTION_TrackCars, envelope);
			// Get the soap response; a missing response yields null
			response = envelope.getResponse();
			// A null response leaves s null, and the listener receives null.
			if(response != null) {
				s = response.toString();
			}
			
		    } catch (Throwable e) {
                 // "Error" tells a transport or parse failure apart from an empty answer.
                 s = "Error";
                 e.printStackTrace();
		    }
		
		return s;
	}

    @Override
    protected void onPostExecute(String result) {
    	// With no listener the result is dropped.
    	if(callback != null) {
    		callback.onTaskComplete(result);
    	}
    }
 }
