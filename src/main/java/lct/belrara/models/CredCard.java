/*
 * A plain data holder for a card, with its billing address and user.
 */
package lct.belrara.models;

public class CredCard {
    public int Id;
    public int UserId;
    public String Num;
    public String Expdate;
    public String Back;
    public Address BillingAddress;
    public User User;
}
