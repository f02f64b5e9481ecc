package geo;

import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Holds a Play services GeofencingEvent read from a fence alert intent.
 */
public class FenceEvent {

    private final GeofencingEvent event;

    private FenceEvent(GeofencingEvent event) {
        this.event = event;
    }

    /**
     * Null when the intent holds no fence event.
     */
    public static FenceEvent fromIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        return event == null ? null : new FenceEvent(event);
    }

    public boolean hasError() {
        return event.hasError();
    }

    public int getTransition() {
        return event.getGeofenceTransition();
    }

    public List<Geofence> getTriggeringFences() {
        return event.getTriggeringGeofences();
    }
}
