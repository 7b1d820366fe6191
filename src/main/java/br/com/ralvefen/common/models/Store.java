/*
 * Holds a store's data as mapped from JSON by Model's Gson and derives display strings from it.
 * These are the joined address text, a distance label scaled to meters or kilometers, and a phone
 * number masked by its digit pattern. Location comes from the nested Coordinates, while the
 * distance from the user is stored separately through its setter.
 */
package br.com.ralvefen.common.models;

import android.text.TextUtils;

import br.com.ralvefen.common.utils.MaskFormatter;

import java.util.ArrayList;
import java.util.List;

public class Store extends Model {

    private Brand brand;
    private String title;
    private String description;
    private String address_line_1;
    private String address_line_2;
    private String phone_1;
    private String phone_2;
    private String photo_1;
    private String photo_2;
    private String photo_3;
    private String neighborhood;
    private Coordinates coords;
    private String corporateName;
    private String language;
    private boolean active;
    private float distanceFromUserInMeters;

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    /**
     * Unlike getTitle, this may return null when no title was mapped.
     */
    public String getRawTitle() { return title; }
    public String getTitle() {
        return (title != null) ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress_line_1() {
        return address_line_1;
    }

    public void setAddress_line_1(String address_line_1) {
        this.address_line_1 = address_line_1;
    }

    public String getAddress_line_2() {
        return address_line_2;
    }

    public void setAddress_line_2(String address_line_2) {
        this.address_line_2 = address_line_2;
    }

    /**
     * Both address lines must be non-null, since isEmpty is called on each. Empty lines are
     * skipped, so "Main St 10" and "" give "Main St 10", while two lines give "Main St 10 / Floor
     * 2".
     */
    public String getAddress() {
        List<String> address = new ArrayList<>();

        if (!this.getAddress_line_1().isEmpty())
            address.add(this.getAddress_line_1());

        if (!this.getAddress_line_2().isEmpty())
            address.add(this.getAddress_line_2());

        return TextUtils.join(" / ", address);
    }

    public String getCorporateName() {
        return corporateName;
    }

    public void setCorporateName(String corporateName) {
        this.corporateName = corporateName;
    }

    public String getPhone_1() {
        return phone_1;
    }

    public void setPhone_1(String phone_1) {
        this.phone_1 = phone_1;
    }

    public String getPhone_2() {
        return phone_2;
    }

    public void setPhone_2(String phone_2) {
        this.phone_2 = phone_2;
    }

    public String getPhoto_1() {
        return photo_1;
    }

    public void setPhoto_1(String photo_1) {
        this.photo_1 = photo_1;
    }

    public String getPhoto_2() {
        return photo_2;
    }

    public void setPhoto_2(String photo_2) {
        this.photo_2 = photo_2;
    }

    public String getPhoto_3() {
        return photo_3;
    }

    public void setPhoto_3(String photo_3) {
        this.photo_3 = photo_3;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public Coordinates getCoords() {
        return coords;
    }

    public void setCoords(Coordinates _coords) {
        this.coords = _coords;
    }

    /**
     * Requires coords to be set; Coordinates returns 0 for an array not of length 2.
     */
    public float getLatitude() {
        return this.coords.getLatitude();
    }

    public float getLongitude() {
        return this.coords.getLongitude();
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getDistanceFromLocation() {
        // Distance is not calculated; always 0.
        return 0;
    }

    /**
     * Builds on getAddress and adds the neighborhood after " - " when it is not empty, e.g. "Main
     * St 10 / Floor 2 - Downtown"; the neighborhood must be non-null.
     */
    public String getAddressWithNeighborhood() {

        List<String> addressWithNeighborhood = new ArrayList<>();

        if (!this.getAddress().isEmpty())
            addressWithNeighborhood.add(this.getAddress());

        if (!this.getNeighborhood().isEmpty())
            addressWithNeighborhood.add(this.getNeighborhood());

        return TextUtils.join(" - ", addressWithNeighborhood);

    }

    public void setDistanceFromUserInMeters(float distanceFromUserInMeters) {
        this.distanceFromUserInMeters = distanceFromUserInMeters;
    }

    public float getDistanceFromUserInMeters() {
        return distanceFromUserInMeters;
    }

    public String getPrettyDistanceFromUser() {

        // Converting through the float's decimal string makes the double equal its printed value,
        // e.g. 850.7f becomes 850.7 rather than the float's slightly different binary value
        // widened.
        String distanceFromUserInMeters = String.valueOf(this.distanceFromUserInMeters);

        double DISTANCE_IN_METERS = Double.parseDouble(distanceFromUserInMeters);

        String result;

        // There are three bands. Below 1000 gives whole meters, truncated (850.7 gives "850m").
        // From 1000 to under 5000 gives kilometers with one decimal (2345 gives "2.3km"). From
        // 5000 up gives whole kilometers, truncated (7890 gives "7km"). Negative values fall in
        // the meter band.
        if (DISTANCE_IN_METERS >= 1000 && DISTANCE_IN_METERS < 5000) {

            double DISTANCE_IN_KILOMETERS = DISTANCE_IN_METERS * (1f / 1000);

            // String.format uses the default locale, so the decimal separator may be a comma, as
            // in "2,3km".
            result = String.format("%.01f", DISTANCE_IN_KILOMETERS);
            result += "km";

        } else if (DISTANCE_IN_METERS >= 5000) {

            double DISTANCE_IN_KILOMETERS = DISTANCE_IN_METERS * (1f / 1000);
            result = String.valueOf((int) DISTANCE_IN_KILOMETERS);
            result += "km";

        } else {

            result = Integer.toString((int) DISTANCE_IN_METERS) + "m";

        }

        return result;

    }

    /**
     * Picks a mask by testing the phone's digit patterns in order, and the first match wins; if no
     * pattern matches, the mask is left unset before valueToString is called.
     */
    public String getPrettyPhone1() {

        String p1 = this.getPhone_1();
        MaskFormatter mask = new MaskFormatter();

        try {

            if (p1.matches("\\+55[0-9]{11}")) {
                mask.setMask("+## (##) #####-####");
            } else if (p1.matches("\\+55[0-9]{10}")) {
                mask.setMask("+## (##) ####-####");
            } else if (p1.matches("\\+550[0-9]{10}")) {
                mask.setMask("+## (###) ####-####");
            } else if (p1.matches("[0-9]{10}")) {
                mask.setMask("(##) ####-####");
            } else if (p1.matches("[0-9]{11}")) {
                mask.setMask("(##) #####-####");
            }

            // If matching or formatting throws, including on a null phone, the stack trace is
            // printed and the unformatted value, or null, is returned.
            p1 = mask.valueToString(p1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return p1;
    }
}
