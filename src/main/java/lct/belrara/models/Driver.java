/*
 * A plain data holder for a driver, with the person and their rides.
 */
package lct.belrara.models;

import java.util.List;

public class Driver
{
    public int Id;
    public String DriverNum;
    public String License;
    public Person Person;
    public List<Ride> Rides;
}
