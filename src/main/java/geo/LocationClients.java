package geo;

import android.content.Context;

import com.google.android.gms.location.LocationServices;

/**
 * Hands out the Play services location clients.
 */
public class LocationClients {

    public static FusedClient getFusedClient(Context context) {
        return new FusedClient(LocationServices.getFusedLocationProviderClient(context));
    }

    public static GeofenceClient getGeofenceClient(Context context) {
        return new GeofenceClient(LocationServices.getGeofencingClient(context));
    }
}
