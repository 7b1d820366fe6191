/*
 * Holds a typed point whose coordinates array is read as [longitude, latitude] by the latitude and
 * longitude getters.
 */
package br.com.ralvefen.common.models;

public class Coordinates {

    private String type;
    private float[] coordinates;
    private float latitude;
    private float longitude;

    public String getType() {
        return type;
    }

    public void setType(String _type) {
        this.type = _type;
    }

    public float[] getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(float[] _coordinates) {
        this.coordinates = _coordinates;
    }

    /**
     * An array not of length 2 gives 0 from both getters, e.g. [10.5].
     */
    public float getLatitude() {
        return (coordinates.length == 2) ? coordinates[1] : 0;
    }

    public float getLongitude() {
        return (coordinates.length == 2) ? coordinates[0] : 0;
    }
}
