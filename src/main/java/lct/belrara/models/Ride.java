/*
 * Holds one ride: the driver id and the linked driver, the user, pickup and destination text with
 * their coordinates, a date-time string and a favourite flag. The fields are public and are also
 * exposed through getter and setter pairs. These read and write the same fields without checks, so
 * both ways of access stay in step.
 */
package lct.belrara.models;

public class Ride {
    public int Id;
    /**
     * DriverId is stored apart from the Driver object, and nothing here keeps the two in
     * agreement.
     */
    public int DriverId;
    public User User;
    public Driver Driver;
    public String Pickup;
    public String Destination;
    public double PLat;
    public double PLong;
    public double DLat;
    public double DLong;
    /**
     * The date-time is kept as plain text, and no format is enforced here.
     */
    public String Datetime;
    /**
     * A new ride starts with this flag set to false.
     */
    public boolean Favorite;

    public int Save() {
        // Not Yet Implemented
        return 0;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getDriverId() {
        return DriverId;
    }

    public void setDriverId(int driverId) {
        DriverId = driverId;
    }

    public String getPickup() {
        return Pickup;
    }

    public void setPickup(String pickup) {
        Pickup = pickup;
    }

    public String getDestination() {
        return Destination;
    }

    public void setDestination(String destination) {
        Destination = destination;
    }

    public double getPLat() {
        return PLat;
    }

    public void setPLat(double PLat) {
        this.PLat = PLat;
    }

    public double getPLong() {
        return PLong;
    }

    public void setPLong(double PLong) {
        this.PLong = PLong;
    }

    public double getDLat() {
        return DLat;
    }

    public void setDLat(double DLat) {
        this.DLat = DLat;
    }

    public double getDLong() {
        return DLong;
    }

    public void setDLong(double DLong) {
        this.DLong = DLong;
    }

    public String getDatetime() {
        return Datetime;
    }

    public void setDatetime(String datetime) {
        Datetime = datetime;
    }

    public boolean isFavorite() {
        return Favorite;
    }

    public void setFavorite(boolean favorite) {
        Favorite = favorite;
    }

    public Driver getDriver() {
        return Driver;
    }

    public void setDriver(Driver driver) {
        Driver = driver;
    }

    public User getUser() {
        return User;
    }

    public void setUser(User user) {
        User = user;
    }
}
