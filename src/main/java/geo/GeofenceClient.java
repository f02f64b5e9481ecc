package geo;

import android.app.PendingIntent;

import com.google.android.gms.location.GeofencingClient;

import java.util.List;

import tasks.PendingTask;

/**
 * Holds the Play services geofencing client.
 */
public class GeofenceClient {

    private final GeofencingClient client;

    GeofenceClient(GeofencingClient client) {
        this.client = client;
    }

    public PendingTask<Void> add(FenceRequest request, PendingIntent pendingIntent) {
        return new PendingTask<>(client.addGeofences(request.request, pendingIntent));
    }

    public PendingTask<Void> removeById(List<String> ids) {
        return new PendingTask<>(client.removeGeofences(ids));
    }

    public void removeByIntent(PendingIntent pendingIntent) {
        client.removeGeofences(pendingIntent);
    }
}
