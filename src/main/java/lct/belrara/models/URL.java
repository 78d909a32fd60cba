/*
 * Supplies one fixed base address string through a static method.
 */
package lct.belrara.models;

public class URL {
    public static String base() {
        return "http://192.168.1.15:1092";
    }
}
