package net.torlevia.tcc.model;

import java.io.Serializable;

/**
 * The resident record of a user profile, sent back whole when the profile is updated.
 */
public class Resident implements Serializable {

    private Long id;

    private String laureateAccountId;

    private Person personDetails;

    public Long getId() {
        return id;
    }

    public Person getPersonDetails() {
        return personDetails;
    }

    public void setLaureateAccountId(String laureateAccountId) {
        this.laureateAccountId = laureateAccountId;
    }

    public void setPersonDetails(Person personDetails) {
        this.personDetails = personDetails;
    }
}
