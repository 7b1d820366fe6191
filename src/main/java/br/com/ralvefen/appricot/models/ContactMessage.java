/*
 * Plain mutable carrier for one contact message. It holds the four fields the user types, plus the
 * device model, OS release, app brand and app version that the suggestions screen fills in, and an
 * extra text. Each setter stores its value as given, so any field may be null or empty.
 */
package br.com.ralvefen.appricot.models;

import br.com.ralvefen.common.models.Model;

/**
 * A message of the suggestions form; ContactWebService sends its fields to "contact/".
 */
public class ContactMessage extends Model {

    private String firstName;
    private String lastName;
    private String email;
    private String message;
    /**
     * phoneModel and phoneOS receive Build.MODEL and Build.VERSION.RELEASE from
     * SuggestionsActivity.
     */
    private String phoneModel;
    private String phoneOS;
    /**
     * appBrand takes the build flavor and appVersion takes the version name.
     */
    private String appBrand;
    private String appVersion;
    private String extra;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getPhoneOS() {
        return phoneOS;
    }

    public void setPhoneOS(String phoneOS) {
        this.phoneOS = phoneOS;
    }

    public String getAppBrand() {
        return appBrand;
    }

    public void setAppBrand(String appBrand) {
        this.appBrand = appBrand;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * No setter here trims, validates or copies: a null or empty string is kept as it is.
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }
}
