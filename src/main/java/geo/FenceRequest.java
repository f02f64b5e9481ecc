package geo;

import com.google.android.gms.location.GeofencingRequest;

/**
 * Holds a Play services GeofencingRequest.
 */
public class FenceRequest {

    final GeofencingRequest request;

    private FenceRequest(GeofencingRequest request) {
        this.request = request;
    }

    public static class Builder {

        private final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        public Builder setInitialTrigger(int trigger) {
            builder.setInitialTrigger(trigger);
            return this;
        }

        public Builder addFence(Fence fence) {
            builder.addGeofence(fence.geofence);
            return this;
        }

        public FenceRequest build() {
            return new FenceRequest(builder.build());
        }
    }
}
