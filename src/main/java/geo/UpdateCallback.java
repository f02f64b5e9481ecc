package geo;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Receives the fixes a FusedClient delivers.
 */
public abstract class UpdateCallback extends LocationCallback {

    @Override
    public void onLocationResult(LocationResult locationResult) {
        onResult(locationResult);
    }

    public abstract void onResult(LocationResult locationResult);
}
