/*
 * Lets the user choose a taxi pickup point and then a destination, by tapping or dragging on a
 * Google map, by using the device's own location or through place autocomplete, and hands the
 * finished trip to a confirmation screen. Map points are reverse-geocoded on background threads by
 * GetAddress, whose Callback runs on the UI thread and feeds mapClick. mapClick fills the pickup
 * or destination leg of the shared Trip, depending on the typingLocation and typingDestination
 * flags. A yes/no box confirms each leg, and once both legs hold text confirmTrip passes the Trip
 * to ConfirmationActivity and resetAll starts over. GetCars asks a SOAP service for nearby cars,
 * and drawCars puts them back on the map after each map.clear().
 */
package lct.belrara.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import lct.belrara.app.R;
import lct.belrara.models.Trip;
import lct.belrara.utils.AddressUtil;
import lct.belrara.utils.AutoCompleteAdapter;
import lct.belrara.utils.CompanyConfig;
import lct.belrara.utils.MarshalDouble;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class PickupActivity extends BaseActivity {

	/**
	 * Supplies Address suggestions to atvPlaces; the item click listener reads the chosen Address
	 * back from it by position.
	 */
	AutoCompleteAdapter adapter;

	// Google Map Fragment
	GoogleMap map;
	GoogleMap.OnMarkerClickListener markerListener;
	MarkerOptions markerOptions;
	/**
	 * The reverse-geocode task started by the latest map tap, kept so that the next tap can cancel
	 * it before its callback writes into the box.
	 */
	GetAddress mGetAddress;

	// Top Box View
	RelativeLayout lySetDestination;
	TextView tvSetDestination;
	TextView tvAddressString;
	TextView tvYes, tvNo;
	AutoCompleteTextView atvPlaces;
	
	// Message Box View
	RelativeLayout lyMessage;
	TextView tvMessage;
	
	// Ride Information Box View
	RelativeLayout lyRideInfo;
	TextView tvPickUpText;
	TextView tvDestinationText;

	// Bottom Layout View
	Button btnBookTaxi;
	Button btnBookLater;
	Button btnFindMe;
	Button btnNext;
	TextView tvDriverLocation;
	
	// Building number picker dialog
	AlertDialog.Builder selectNumberDialogBuilder;
	AlertDialog selectNumberDialog;

	// Others
	Context context = this;
	boolean gettingAddress = false;
	/**
	 * This flag and typingDestination choose which Trip leg mapClick, marker drags and the yes/no
	 * box write; getCurrentLocation and getDestination each set exactly one of them.
	 */
	boolean typingLocation = true;
	boolean typingDestination = false;
	boolean gotLocation = false;
	boolean gotDestination = false;
	/**
	 * Set by confirmCurrentLocation when the Trip has no pickup text yet; the Next button then
	 * takes the typed autocomplete text as the pickup.
	 */
	boolean notGettingLocation = false;
	boolean bookForLater = false;
	/**
	 * Shared between setCurrentLocation/setDestination and their number picker listeners, which
	 * rewrite the first token of _addressStrSplit and rebuild _addressStr from it.
	 */
	String _addressStr;
	String[] _addressStrSplit;

	Location myLocation;
	LatLng latLng;
	ActionBar bar;
	List<LatLng> cars;
	OnClickListener destinationYesNoListener;
	/**
	 * currentLocation holds the marker placed by a map tap or by setCurrentLocation; destination
	 * holds the marker placed by setDestination.
	 */
	Marker currentLocation, destination;
	
	Trip mTrip;
	/**
	 * Makes the location listener fetch cars only once per cycle; onResume clears it so that the
	 * next location fix fetches them again.
	 */
	boolean carsOnScreen = false;
	
	/**
	 * Each task gets a new thread of its own, so GetCars and GetAddress runs never wait on one
	 * another.
	 */
	private Executor THREAD_EXECUTOR = new Executor() {
		@Override
		public void execute(Runnable command) {
			new Thread(command).start();
		}
	};

	/**
	 * Binds the views, wires the listeners and, only when Google Play services report success,
	 * sets up the map; otherwise it shows the services error dialog.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		// The result is only logged; nothing else in the class reads it.
		final boolean supportEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

		Log.d("PickupActivity", "Support OpenGL = " + supportEs2);

		setContentView(R.layout.activity_pickup);

		btnBookTaxi = (Button) findViewById(R.id.btnBookTaxi);
		btnBookLater = (Button) findViewById(R.id.btnBookLater);
		btnFindMe = (Button) findViewById(R.id.btnFindMe);
		btnNext = (Button) findViewById(R.id.btnNext);
		tvDriverLocation = (TextView) findViewById(R.id.tvDistance);
		
		lySetDestination = (RelativeLayout) findViewById(R.id.lySetDestination);
		lyMessage = (RelativeLayout) findViewById(R.id.lyMessage);
		lyRideInfo = (RelativeLayout) findViewById(R.id.lyRideInfo);
		tvMessage = (TextView) findViewById(R.id.tvMessage);
		tvPickUpText = (TextView) findViewById(R.id.tvPickUpText);
		tvDestinationText = (TextView) findViewById(R.id.tvDestinationText);

		tvYes = (TextView) findViewById(R.id.tvYes);
		tvNo = (TextView) findViewById(R.id.tvNo);
		tvSetDestination = (TextView) findViewById(R.id.tvSetDestination);
		tvAddressString = (TextView) findViewById(R.id.tvAdressString);
		atvPlaces = (AutoCompleteTextView) findViewById(R.id.etPlaceAutocomplete);
		// Suggestions start after the first typed character.
		atvPlaces.setThreshold(1);

		bar = getSupportActionBar();

		// Runs only after bar and the views are found, because it writes to them; it also creates
		// the Trip that the listeners below read.
		resetAll();

		// Yes accepts the address in the box for the current leg, copies it into the ride info
		// and, if the other leg is still empty, switches to asking for that leg. No empties the
		// current leg and, for the pickup, goes back to asking for it.
		destinationYesNoListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int viewId = v.getId();
				switch (viewId) {
				case R.id.tvYes:
					lyMessage.setVisibility(View.GONE);
					
					if (typingLocation) {
						tvPickUpText.setText(tvAddressString.getText());
						lyRideInfo.setVisibility(View.VISIBLE);
						
						// Example: the pickup is accepted while mTrip.getTo() is "", so
						// getDestination switches the stage to the destination and the next tap
						// fills the to leg.
						if (mTrip.getTo().equals("")) {
							getDestination();
						}
						typingLocation = false;
					}
					else if (typingDestination) {
						tvDestinationText.setText(tvAddressString.getText());
						lyRideInfo.setVisibility(View.VISIBLE);
						
						if (mTrip.getFrom().equals("")) {
							getCurrentLocation();						
						}
						typingDestination = false;					
					}
					
					// Leaves for the confirmation screen only when both the from and to text are
					// non-empty.
					confirmTrip();
					
					lySetDestination.setVisibility(View.GONE);
					
					atvPlaces.setText("");
					// map.clear() removes every marker, including the cars, so drawCars redraws
					// the last car list.
					map.clear();
					drawCars();
					break;
				case R.id.tvNo:
					lySetDestination.setVisibility(View.GONE);
					if (typingLocation) {
						mTrip.setFrom("");
						mTrip.setFromLat(0.0);
						mTrip.setFromLng(0.0);
						getCurrentLocation();
					} else if (typingDestination) {
						mTrip.setTo("");
						mTrip.setToLat(0.0);
						mTrip.setToLng(0.0);
					}
					atvPlaces.setText("");
					map.clear();
					drawCars();
					break;
				default:
					break;
				}
			}
		};

		tvNo.setOnClickListener(destinationYesNoListener);
		tvYes.setOnClickListener(destinationYesNoListener);
		
		lySetDestination.setVisibility(View.GONE);
		lyMessage.setVisibility(View.GONE);
		tvDriverLocation.setVisibility(View.GONE);

		adapter = new AutoCompleteAdapter(this);
		atvPlaces.setAdapter(adapter);
		// Choosing a suggestion follows the same path as a map tap, through mapClick, but uses the
		// adapter's Address instead of a geocoder result.
		atvPlaces.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Address _address = adapter.getItem(position);
					String _addressStr = AddressUtil.createFormattedAddressFromAddress(_address);
					atvPlaces.setText(_addressStr);
					LatLng _latlng = new LatLng(_address.getLatitude(), _address.getLongitude());
					map.animateCamera(CameraUpdateFactory.newLatLng(_latlng));
					mapClick(_address);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(atvPlaces.getWindowToken(),0);

				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		});

		// Returning false keeps the map's default marker-click behaviour.
		markerListener = new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {

				return false;
			}
		};

		OnClickListener btnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int viewId = v.getId();
				switch(viewId){
					case R.id.btnFindMe:
						confirmCurrentLocation();
					break;
					case R.id.btnNext:
						// While on the pickup stage, Next either takes the typed text as the
						// pickup, when no device-location pickup was found, or retries the device
						// location. On later stages it goes to confirmation even without a
						// destination, which goToConfirmation then fills in.
						if (typingLocation) {
							if (notGettingLocation) {
								mTrip.setFrom(atvPlaces.getText().toString());
								typingLocation = false;
								typingDestination = true;
								
								tvPickUpText.setText(atvPlaces.getText().toString());
								lyRideInfo.setVisibility(View.VISIBLE);
							}
							else {
								confirmCurrentLocation();
							}
						}
						else {
							goToConfirmation();
						}
					break;
					// Both booking buttons start from the device location; they differ only in the
					// bookForLater extra sent to the confirmation screen.
					case R.id.btnBookTaxi:
						confirmCurrentLocation();
						typingLocation = true;
						bookForLater = false;
					break;
					case R.id.btnBookLater:
						confirmCurrentLocation();
						typingLocation = true;
						bookForLater = true;
					break;
				}
			}
		};
		
		btnBookTaxi.setOnClickListener(btnClickListener);
		btnBookLater.setOnClickListener(btnClickListener);
		btnFindMe.setOnClickListener(btnClickListener);
		btnNext.setOnClickListener(btnClickListener);

		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (status != ConnectionResult.SUCCESS) { // Google Play Services are not available

			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
			dialog.show();
		} 
		else {
			// Google Play Services.
			SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			map = mapFrag.getMap();
			
			currentOption = R.id.book_taxi;
			cars = new ArrayList<LatLng>();

			map.setMyLocationEnabled(true);
			UiSettings ui = map.getUiSettings();
			ui.setCompassEnabled(true);
	
			// The starting camera centre comes from dimension resources, read as raw floats by
			// getResourceFloat.
			float lat = getResourceFloat(R.dimen.def_geo_lat);
			float lng = getResourceFloat(R.dimen.def_geo_long);
	
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 13));
	
			map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
				// Held per listener, so the camera jumps only to the first fix and later fixes
				// leave the user's view alone.
				boolean isFirstTimeMyLocationChanged = true;
	
				@Override
				public void onMyLocationChange(Location loc) {
					if (loc != null) {
						if (!carsOnScreen) {
							carsOnScreen = true;
							LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
							new GetCars().executeOnThread(latLng);
						}
						if (isFirstTimeMyLocationChanged) {
							isFirstTimeMyLocationChanged = false;
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 13));
						}
					}
				}
			});
	
			// The location is read again in confirmCurrentLocation at the moment it is needed.
			myLocation = map.getMyLocation();
	
			map.setOnMarkerClickListener(markerListener);
	
			map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
	
				@Override
				public void onMarkerDragStart(Marker marker) {
	
				}
	
				@Override
				public void onMarkerDragEnd(Marker marker) {
					try {
						LatLng position = marker.getPosition();
	
						// The dragged position is reverse-geocoded, and only the first address is
						// used for the leg.
						new GetAddress(position, new Callback() {
							@Override
							public void action(final List<Address> _addresses) {
								if (_addresses != null) {
									try {
										Address address = _addresses.get(0);
	
										String _addressStr = AddressUtil.createFormattedAddressFromAddress(address);
										// The leg being confirmed takes the dragged address and
										// coordinates.
										tvAddressString.setText(_addressStr);
										if (typingLocation) {
											mTrip.setFrom(_addressStr);
											mTrip.setFromLat(position.latitude);
											mTrip.setFromLng(position.longitude);
										} else if (typingDestination) {
											mTrip.setTo(_addressStr);
											mTrip.setToLat(position.latitude);
											mTrip.setToLng(position.longitude);
										}
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
							}
						}).executeOnThread();
	
					} catch (Throwable e) {
						e.printStackTrace();
					}
	
				}
	
				@Override
				public void onMarkerDrag(Marker marker) {
	
				}
	
			});
	
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					if (latLng == null) {
	
						Toast.makeText(PickupActivity.this, "Location is not found", Toast.LENGTH_SHORT);
	
					} 
					else {
						
						lyMessage.setVisibility(View.GONE);
						
						// A tap replaces all markers with one draggable marker, and clearBox shows
						// "Loading ..." with yes/no hidden until the address arrives.
						map.clear();
						currentLocation = map.addMarker(new MarkerOptions().position(latLng).draggable(true));
	
						map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
	
						clearBox();
	
						// A cancelled AsyncTask does not get onPostExecute, so a slower earlier
						// lookup can't overwrite the box for this tap.
						if (mGetAddress != null) {
							mGetAddress.cancel(true);
						}
						mGetAddress = new GetAddress(latLng, new Callback() {
							@Override
							public void action(List<Address> _addresses) {
								super.action(_addresses);
								// GetAddress hands over a list that is never null; when it is
								// empty, because of no match or a geocoder error, the box stays at
								// "Loading ...".
								if (_addresses.size() > 0) {
									Address _address = _addresses.get(0);
									clearBox();
									mapClick(_address);
								}
							}
						});
						mGetAddress.executeOnThread();
					}
				}						
			});
	
			// latLng has not been assigned yet here, so doInBackground skips the geocoder and this
			// empty callback receives an empty list.
			new GetAddress(latLng, new Callback() {
				@Override
				public void action(List<Address> _addresses) {
				}
			}).executeOnThread();
		}

		atvPlaces.clearFocus();
		// Keeps the keyboard hidden when the screen opens, even though the autocomplete field is
		// present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Reads a resource as a TypedValue, resolving references, and returns its raw float value.
	 */
	private float getResourceFloat(int res) {
		TypedValue outValue = new TypedValue();
		getResources().getValue(res, outValue, true);

		return outValue.getFloat();
	}
	
	@Override
	protected void onStart() {
	
		super.onStart();
		
		// Registration runs on every start; the id is sent only while isRegIdSet is false.
		regId = registerGCM();
		if (regId != null && !isRegIdSet) {
			sendRegIdToServer();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the foreground, including coming back from the confirmation screen,
		// restarts the pickup stage with a new Trip.
		resetAll();
		carsOnScreen = false;
	}

	/**
	 * Calls the nearCars SOAP operation with a latitude and longitude and returns the reply text,
	 * or "Error" on any failure.
	 */
	class GetCars extends AsyncTask<LatLng, Integer, String> {

		@Override
		protected String doInBackground(LatLng... params) {
			String result = null;
			if (params == null) {
				result = "Error";
			}
			else try {
				LatLng point = params[0];
				String NAMESPACE = "http://www.cab-service.example/CabService/";
				String METHOD_NAME = "nearCars";
				String SOAP_ACTION = "http://www.cab-service.example/CabService/nearCars";

				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				PropertyInfo prop = new PropertyInfo();
				prop.setName("accesskey");
				prop.setValue("YOUR_ACCESS_KEY");
				prop.setType(String.class);
				request.addProperty(prop);

				prop = new PropertyInfo();
				prop.setName("lat");
				prop.setValue(point.latitude);
				prop.setType(Float.class);
				request.addProperty(prop);

				prop = new PropertyInfo();
				prop.setName("lon");
				prop.setValue(point.longitude);
				prop.setType(Float.class);
				request.addProperty(prop);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

				// Makes ksoap2 write the request in the form that .NET-style services expect.
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				MarshalDouble md = new MarshalDouble();
				md.register(envelope);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(CompanyConfig.URL);

				androidHttpTransport.call(SOAP_ACTION, envelope);

				SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
				result = response.toString();
			} catch (Throwable e) {
				e.printStackTrace();
				result = "Error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Brackets and quotes are blanked, the text is split on commas, and each entry is
			// split on "|" with fields 1 and 2 read as latitude and longitude. Example:
			// ["7|51.5|-0.12","8|51.6|-0.11"] gives two cars, (51.5,-0.12) and (51.6,-0.11).
			// "Error" has a single field, so it leaves the car list empty.
			String[] carsString = result.replace('[', ' ').replace(']', ' ').replace('\"', ' ').split("\\,");
			// Each reply replaces the cars of the one before.
			cars.clear();
			for (int i = 0; i < carsString.length; i++) {
				if (!carsString[i].trim().equals("")) {
					String[] data = carsString[i].split("\\|");
					if (data.length > 2) {
						LatLng car = new LatLng(Double.parseDouble(data[1].trim()), Double.parseDouble(data[2].trim()));
						cars.add(car);
					}
				}
			}
			
			drawCars();
		}
		
		/**
		 * Runs the task on THREAD_EXECUTOR, on a new thread of its own.
		 */
		public void executeOnThread(LatLng... params) {
			executeOnExecutor(THREAD_EXECUTOR, params);
		}

	}

	/**
	 * Shows the box with yes/no enabled and routes the address to the leg being chosen; when
	 * neither flag is set, only the box is shown.
	 */
	private void mapClick(Address _address) {
		atvPlaces.clearFocus();
		lySetDestination.setVisibility(View.VISIBLE);
		tvYes.setVisibility(View.VISIBLE);
		tvNo.setVisibility(View.VISIBLE);
		if (typingLocation) {
			setCurrentLocation(_address);
		}
		else if (typingDestination){
			setDestination(_address);
		}
	}
	
	/**
	 * Switches to the destination stage, so that later taps and drags fill the Trip's to leg.
	 */
	private void getDestination() {
		bar.setTitle( "Set Destination Location" );
		atvPlaces.setHint("Type Destination");
		lyMessage.setVisibility(View.VISIBLE);
		tvMessage.setText("Select or Type destination...");
		
		typingDestination = true;
		typingLocation = false;
	}
	
	/**
	 * Puts the box into its waiting state until a geocoded address arrives.
	 */
	private void clearBox() {
		tvSetDestination.setText("");
		tvAddressString.setText("Loading ...");
		lySetDestination.setVisibility(View.VISIBLE);
		tvYes.setVisibility(View.INVISIBLE);
		tvNo.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows a picker limited to lower..upper. Each change goes to valueChangeListener, and OK only
	 * dismisses the dialog, so the last value picked stays in effect.
	 */
	private void numberPickerDialog(int lower, int upper, String addressStr, OnValueChangeListener valueChangeListener){
		selectNumberDialogBuilder = new AlertDialog.Builder(PickupActivity.this);
		
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.numberpicker_dialog, null);
		

        selectNumberDialogBuilder.setView(view);
        
        NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker1);
        Button btnOk = (Button)view.findViewById(R.id.btnOkNumberPicker);
        
        btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(selectNumberDialog != null){
					selectNumberDialog.dismiss();
				}
			}
		});
        
        TextView tvAddress = (TextView)view.findViewById(R.id.tvAddress);
        tvAddress.setText(addressStr);

        numberPicker.setMaxValue(upper);
        numberPicker.setMinValue(lower);
        numberPicker.setOnValueChangedListener(valueChangeListener);
        selectNumberDialogBuilder.setTitle("Please, Select building number:");
        selectNumberDialog = selectNumberDialogBuilder.create();
        selectNumberDialog.show();
	}
	
	/**
	 * Holds the hyphen-split first token of the latest ranged address; setBuildingNumber builds
	 * the new token from range[0].
	 */
	String[] range; 
	String[] numberRange;
	private void setDestination(Address _address) {
		if (mTrip == null) {
			mTrip = new Trip();
		}
		
		_addressStr = AddressUtil.createFormattedAddressFromAddress(_address);
		_addressStrSplit = _addressStr.split("\\s+");
		
		// A ranged address is one whose first token splits on "-" into exactly four parts, with
		// parts 1 and 3 as the bounds. Example: "10-12-10-18" gives a picker from 12 to 18. A part
		// that is not numeric throws, which is caught, and the address stays as it was.
		if(_addressStrSplit[0].trim().toLowerCase().contains("-") && _addressStrSplit[0].split("-").length==4){ //have a range to deal with
			
			try{
				range = _addressStrSplit[0].trim().split("-");
				int lower = Integer.parseInt(range[1]);
				int upper = Integer.parseInt(range[3]);
				
				numberPickerDialog(lower, upper, _addressStr, new OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						_addressStr = setBuildingNumber(_addressStrSplit, newVal);
						tvAddressString.setText(_addressStr);
						mTrip.setTo(_addressStr);
						destination.setTitle(_addressStr);
					}
				});
				
				// A destination starts at the upper bound, while a pickup starts at the lower one.
				_addressStr = setBuildingNumber(_addressStrSplit, upper);
				
				tvAddressString.setText(_addressStr);
				mTrip.setTo(_addressStr);
				destination.setTitle(_addressStr);
			}catch(Throwable e){
				e.printStackTrace();
			}
		}	
		
		

		// Runs for every address; in the ranged case _addressStr already carries the chosen
		// number.
		tvSetDestination.setText("Set this destination?");
		tvAddressString.setText(_addressStr);
		mTrip.setTo(_addressStr);
		mTrip.setToLat(_address.getLatitude());
		mTrip.setToLng(_address.getLongitude());

		latLng = new LatLng(_address.getLatitude(), _address.getLongitude());

		// The marker placed by the tap sits in currentLocation, so it is replaced by the titled
		// destination marker.
		if (currentLocation != null) {
			currentLocation.remove();
		}
		destination = map.addMarker(new MarkerOptions().position(latLng).title(_addressStr).draggable(true));
		map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
	}
	
	/**
	 * Pads values below 10 with a leading zero and writes range[0] + "-" + number into token 0 of
	 * the array it is given, changing that array in place. It then rejoins the tokens with single
	 * spaces. Example: range[0] "10", newVal 7 and tokens ["10-12-10-18","Main","St"] give "10-07
	 * Main St".
	 */
	private String setBuildingNumber(String[] _addressStrSplit, int newVal){
		String number="";
		if (newVal<10){
			 number ="0"+Integer.toString(newVal);
		}
		else{
			 number =Integer.toString(newVal);
		}
		_addressStrSplit[0] =  range[0]+"-"+number;
		StringBuilder sb = new StringBuilder();
	    for (String section :_addressStrSplit) {
	        sb.append(section);
	        sb.append(" ");
	    }
	    return sb.toString().trim();
	}
	
	private void setCurrentLocation(Address _address) {
		if (mTrip == null) {
			mTrip = new Trip();
		}
		
		_addressStr = AddressUtil.createFormattedAddressFromAddress(_address);
		_addressStrSplit = _addressStr.split("\\s+");
		
		if(_addressStrSplit[0].trim().toLowerCase().contains("-") && _addressStrSplit[0].split("-").length==4){ //have a range to deal with
			
			try{
				range = _addressStrSplit[0].trim().split("-");
				int lower = Integer.parseInt(range[1]);
				int upper = Integer.parseInt(range[3]);
				
				numberPickerDialog(lower, upper, _addressStr, new OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						_addressStr = setBuildingNumber(_addressStrSplit, newVal);
						tvAddressString.setText(_addressStr);
						mTrip.setFrom(_addressStr);
						currentLocation.setTitle(_addressStr);
					}
				});
				
				// The pickup starts at the lower bound of the range.
				_addressStr = setBuildingNumber(_addressStrSplit, lower);
				
				tvAddressString.setText(_addressStr);
				mTrip.setFrom(_addressStr);
				currentLocation.setTitle(_addressStr);
			}catch(Exception e){
				e.printStackTrace();
			}
		}	
		
		

		tvSetDestination.setText("Is this the pickup location?");
		tvAddressString.setText(_addressStr);
		mTrip.setFrom(_addressStr);
		mTrip.setFromLat(_address.getLatitude());
		mTrip.setFromLng(_address.getLongitude());

		latLng = new LatLng(_address.getLatitude(), _address.getLongitude());

		if (currentLocation != null) {
			currentLocation.remove();
		}
		currentLocation = map.addMarker(new MarkerOptions().position(latLng).title(_addressStr).draggable(true));
		map.animateCamera(CameraUpdateFactory.newLatLng(latLng));

		lySetDestination.setVisibility(View.VISIBLE);
		
		// Fetches the cars around the pickup just set.
		new GetCars().executeOnThread(latLng);
	}
	
	/**
	 * The geocoding below is asynchronous, so the check after it sees only a pickup already stored
	 * in mTrip; if there is none, the user is asked to choose one, and a later callback may still
	 * fill it in.
	 */
	private void confirmCurrentLocation() {
		
		myLocation = map.getMyLocation();
		if (mTrip == null) {
			mTrip = new Trip();
		}
		try {
			if (myLocation != null) {
				LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
				new GetAddress(latLng, new Callback() {
					@Override
					public void action(List<Address> _addresses) {
						if (_addresses != null) {
							if (_addresses.size() > 0) {
								notGettingLocation = false;
								setCurrentLocation(_addresses.get(0));
							}
						}
					}
				}).executeOnThread();
			}
		} catch (Exception e) {
			mTrip.setFrom("");
			e.printStackTrace();
		}

		// With no device fix, or with the pickup still empty, the screen falls back to manual
		// pickup entry and Next will accept the typed text.
		if (mTrip.getFrom().equals("")) {
			
			notGettingLocation = true;
			getCurrentLocation();
		}
	}

	/**
	 * Switches to the pickup stage, so that later taps and drags fill the Trip's from leg.
	 */
	private void getCurrentLocation(){
		lyMessage.setVisibility(View.VISIBLE);
		tvMessage.setText("Select or Type On Pickup Location...");
		atvPlaces.setHint("Type On Pickup Location");
		
		typingLocation = true;
		typingDestination = false;
	}
	
	/**
	 * Returns to the pickup stage with empty ride info and a new Trip; bookForLater keeps its
	 * value until a booking button sets it.
	 */
	private void resetAll(){
		bar.setTitle("Set Pickup Location");
		tvMessage.setText("");
		lyMessage.setVisibility(View.GONE);
		tvPickUpText.setText("-");
		tvDestinationText.setText("-");
		lyRideInfo.setVisibility(View.GONE);
		
		typingLocation = true;
		typingDestination = false;
		notGettingLocation = false;
		
		mTrip = new Trip();
	}
	
	/**
	 * Called after each confirmed leg, and moves on only when both legs have text.
	 */
	private void confirmTrip() {
		if (!mTrip.getFrom().equals("") && !mTrip.getTo().equals("")) {
			goToConfirmation();			
		}
	}
	
	/**
	 * A missing destination becomes the typed text, or "Not Provided" when nothing was typed. The
	 * state is then reset, so coming back starts a new trip.
	 */
	protected void goToConfirmation() {
		atvPlaces.setHint("Type On Pickup Location");
		if (mTrip.getTo().equals("")) {
			String textTrip = atvPlaces.getText().toString();
			if (textTrip.equals("")) {
				mTrip.setTo("Not Provided");
			}
			else {
				mTrip.setTo(textTrip);
			}
		}
		openDetailScreen(mTrip);
		resetAll();
	}
	
	/**
	 * The extra is read from the mTrip field; goToConfirmation passes that same object as trip.
	 */
	protected void openDetailScreen(Trip trip) {
		Intent i = new Intent(this, ConfirmationActivity.class);
		i.putExtra("mTrip", mTrip);
		i.putExtra("bookForLater", bookForLater);
		
		closeApp = false;
		startActivity(i);
	}

	/**
	 * Adds one marker per stored car and removes none, so callers clear the map first to avoid
	 * duplicates.
	 */
	private void drawCars() {
		if (cars != null) {
			for (LatLng car : cars) {			
				MarkerOptions marker = new MarkerOptions().position(car);
				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.black_car_front64));
				map.addMarker(marker);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While a lookup is running, Back resets the trip instead of leaving the screen.
		if (gettingAddress) {
			resetAll();
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * A base with no behaviour that callers override; action runs on the UI thread through
	 * GetAddress.onPostExecute.
	 */
	class Callback {
		public void action(List<Address> result) {

		}
	}

	/**
	 * Reverse-geocodes the latLng given to the constructor, ignoring the execute parameters, and
	 * asks for at most one address.
	 */
	class GetAddress extends AsyncTask<LatLng, Integer, List<Address>> {

		Geocoder geo;
		LatLng latLng;
		Callback cb;
		List<Address> _addresses;

		/**
		 * Leaves latLng and cb null, so the task returns an empty list and calls back nothing.
		 */
		public GetAddress() {
			geo = new Geocoder(context);
		}

		public GetAddress(LatLng latLng, Callback cb) {
			geo = new Geocoder(context);
			this.cb = cb;
			this.latLng = latLng;
		}

		@Override
		protected List<Address> doInBackground(LatLng... params) {
			// Set on the worker thread and cleared in onPostExecute on the UI thread.
			gettingAddress = true;
			try {
				if (latLng != null) {
					_addresses = geo.getFromLocation(latLng.latitude, latLng.longitude, 1);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// A geocoder failure or a null latLng still produces an empty list, so callbacks can
			// call size() without a null check.
			if (_addresses == null) {
				_addresses = new ArrayList<Address>();
			}
			return _addresses;
		}

		@Override
		protected void onPostExecute(List<Address> result) {
			gettingAddress = false;
			if (cb != null) {
				cb.action(result);
			}
		}
		
		public void executeOnThread() {
			executeOnExecutor(THREAD_EXECUTOR);
		}

	}
}
