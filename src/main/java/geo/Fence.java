package geo;

import com.google.android.gms.location.Geofence;

/**
 * Holds a Play services Geofence.
 */
public class Fence {

    final Geofence geofence;

    private Fence(Geofence geofence) {
        this.geofence = geofence;
    }

    public static class Builder {

        private final Geofence.Builder builder = new Geofence.Builder();

        public Builder setId(String id) {
            builder.setRequestId(id);
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            builder.setCircularRegion(latitude, longitude, radius);
            return this;
        }

        public Builder setExpiration(long duration) {
            builder.setExpirationDuration(duration);
            return this;
        }

        public Builder setTransitions(int transitions) {
            builder.setTransitionTypes(transitions);
            return this;
        }

        public Fence build() {
            return new Fence(builder.build());
        }
    }
}
