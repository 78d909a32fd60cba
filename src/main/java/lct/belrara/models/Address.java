/*
 * A plain data holder for an address and its linked card.
 */
package lct.belrara.models;

public class Address {
    public int Id;
    public String Desc;
    public String City;
    public String State;
    public String Country;
    public String Zip;
    public CredCard CredCard;
}
