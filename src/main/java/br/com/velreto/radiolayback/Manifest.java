/*
 * Permission names as constants; the playback service requires ALLOW of receivers of its status
 * broadcasts.
 */
package br.com.velreto.radiolayback;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String ACCESS_NETWORK_STATE="android.permission.ACCESS_NETWORK_STATE";
        public static final String ALLOW="br.com.velreto.radiolayback.permission.ALLOW";
    }
}
