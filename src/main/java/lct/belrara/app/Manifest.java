/*
 * Holds two permission name strings as static constants that code can reference by field.
 */
package lct.belrara.app;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="lct.net.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="in.wptrafficanalyzer.locationgeocodingv2.permission.MAPS_RECEIVE";
    }
}
