package br.com.ralvefen.common.models;

/**
 * The signed-in user as "users/me/" and "users_create/" return it.
 */
public class AppUser extends Model {

    private String email;
    private String password;
    private String firstName;
    private String lastName;
    // Kept as the service's text ("yyyy-MM-dd"): createUser puts it in a JSON body as it is
    private String birthday;
    private String nationwideNumber;
    private String gender;
    private String photo;

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getNationwideNumber() {
        return nationwideNumber;
    }

    public String getGender() {
        return gender;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * First and last name joined by a space, skipping missing parts.
     */
    public String getFullName() {
        String first = firstName != null ? firstName : "";
        String last = lastName != null ? lastName : "";
        return (first + " " + last).trim();
    }
}
