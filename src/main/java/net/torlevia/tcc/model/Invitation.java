package net.torlevia.tcc.model;

import java.io.Serializable;

/**
 * A visitor invited to a visiting event, with the visitor's reply. noOfAdult, noOfChild and
 * vehicleNo are filled in by the visitor when accepting.
 */
public class Invitation implements Serializable {

    private boolean accepted;

    private boolean declined;

    private String firstName;

    private Long id;

    private String lastName;

    private String mobileNumber;

    private String noOfAdult;

    private String noOfChild;

    /**
     * The code of the invitation's public page, sent to the visitor in the invite SMS.
     */
    private String reference;

    private String replyMessage;

    private String status;

    private String vehicleNo;

    private Long _id;

    public String getFirstName() {
        return firstName;
    }

    public Long getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getNoOfAdult() {
        return noOfAdult;
    }

    public String getNoOfChild() {
        return noOfChild;
    }

    public String getReference() {
        return reference;
    }

    public String getReplyMessage() {
        return replyMessage;
    }

    public String getStatus() {
        return status;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public boolean isDeclined() {
        return declined;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
}
