// Stand-in for Google Play services (maps): where the camera looks from, with value equality.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Nothing is checked or normalised here, whereas the real constructor rejects a null target
     * and a tilt outside 0 to 90 and brings the bearing into 0 to 360.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static Builder builder(CameraPosition camera) {
        return new Builder(camera);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraPosition)) {
            return false;
        }
        CameraPosition other = (CameraPosition) o;
        return target.equals(other.target) && Float.compare(zoom, other.zoom) == 0 && Float.compare(tilt, other.tilt) == 0 && Float.compare(bearing, other.bearing) == 0;
    }

    @Override
    public int hashCode() {
        return ((target.hashCode() * 31 + Float.floatToIntBits(zoom)) * 31 + Float.floatToIntBits(tilt)) * 31 + Float.floatToIntBits(bearing);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }

    public static final class Builder {

        private LatLng _target = new LatLng(0, 0);
        private float _zoom;
        private float _tilt;
        private float _bearing;

        public Builder() {
        }

        public Builder(CameraPosition camera) {
            _target = camera.target;
            _zoom = camera.zoom;
            _tilt = camera.tilt;
            _bearing = camera.bearing;
        }

        public Builder target(LatLng target) {
            _target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            _zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            _tilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            _bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(_target, _zoom, _tilt, _bearing);
        }
    }
}
