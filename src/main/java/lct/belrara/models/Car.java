/*
 * Describes a vehicle type by its id, seat range, display name and drawable resource id, and
 * supplies a fixed list of seven types built in code. Callers get the list from getAllCars and can
 * show each entry's name, its image and the label from getSeatsQty.
 */
package lct.belrara.models;

import java.util.ArrayList;
import java.util.List;

import lct.belrara.app.R;

public class Car {
	int id;
	int min_seats;
	int max_seats;
	String name;
	int resource_image;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getMin_seats() {
		return min_seats;
	}
	public void setMin_seats(int min_seats) {
		this.min_seats = min_seats;
	}
	public int getMax_seats() {
		return max_seats;
	}
	public void setMax_seats(int max_seats) {
		this.max_seats = max_seats;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getResourceImage() {
		return resource_image;
	}
	public void setResourceImage(int resource_image) {
		this.resource_image = resource_image;
	}

	/**
	 * Builds the seat label from the range, so min 3 and max 4 gives "Seats 3-4". The char '-' is
	 * joined to a String, so it is added as text, not as a number.
	 */
	public String getSeatsQty(){
		return "Seats "+Integer.toString(min_seats)+'-'+Integer.toString(max_seats);
	}

	/**
	 * Builds a new list on every call, so a caller can change it without affecting other callers.
	 * The ids run from 1 to 7 in list order, so each entry's index is its id minus one.
	 */
	public static List<Car> getAllCars(){
		List<Car> list = new ArrayList<Car>();

		Car c1 = new Car();
		c1.setId(1);
		c1.setMin_seats(3);
		c1.setMax_seats(4);
		c1.setName("Lincoln Town Car");
		c1.setResourceImage(R.drawable.taxi_new);
		list.add(c1);

		Car c2 = new Car();
		c2.setId(2);
		c2.setMin_seats(3);
		c2.setMax_seats(4);
		c2.setName("Honda Accord");
		c2.setResourceImage(R.drawable.car_honda_accord);
		list.add(c2);

		Car c3 = new Car();
		c3.setId(3);
		c3.setMin_seats(3);
		c3.setMax_seats(4);
		c3.setName("Toyora Camry");
		c3.setResourceImage(R.drawable.car_toyota_camry);
		list.add(c3);

		Car c4 = new Car();
		c4.setId(4);
		c4.setMin_seats(8);
		c4.setMax_seats(9);
		c4.setName("Mini Van");
		c4.setResourceImage(R.drawable.car_mini_van);
		list.add(c4);

		Car c5 = new Car();
		c5.setId(5);
		c5.setMin_seats(8);
		c5.setMax_seats(9);
		c5.setName("Full Size Vans");
		c5.setResourceImage(R.drawable.car_full_size_vans);
		list.add(c5);

		Car c6 = new Car();
		c6.setId(6);
		c6.setMin_seats(5);
		c6.setMax_seats(6);
		c6.setName("Honda Pilot");
		c6.setResourceImage(R.drawable.car_honda_pilot);
		list.add(c6);

		Car c7 = new Car();
		c7.setId(7);
		c7.setMin_seats(5);
		c7.setMax_seats(6);
		c7.setName("Suburban SUV");
		c7.setResourceImage(R.drawable.car_suburban_suv);
		list.add(c7);

		return list;
	}

}
