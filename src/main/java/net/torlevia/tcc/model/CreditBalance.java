/*
 * Holds one credit-balance transaction parsed by Gson, with each field bound to its JSON key by
 * @SerializedName. Amounts and the booking end date stay as strings exactly as received, and
 * nothing here parses, adds or checks them, so callers that sum or compare amounts must convert
 * them first. Unlike Condo, it is not Serializable.
 */
package net.torlevia.tcc.model;

import com.google.gson.annotations.SerializedName;

public class CreditBalance {

    /**
     * Kept as String, the amount carries whatever text the JSON held; nothing here rounds or
     * validates it.
     */
    @SerializedName("asOfDateTransactionAmount")
    private String asOfDateTransactionAmount;

    @SerializedName("bookingEndDate")
    private String bookingEndDate;

    @SerializedName("bookingNo")
    private String bookingNo;

    /**
     * createdDate and id are primitive long, so an absent JSON key leaves them at 0, which cannot
     * be told apart from a real 0.
     */
    @SerializedName("createdDate")
    private long createdDate;

    @SerializedName("depositBookingType")
    private String depositBookingType;

    @SerializedName("description")
    private String description;

    @SerializedName("id")
    private long id;

    /**
     * The JSON key and the field both carry the is prefix, but the getter is isReleasable() and
     * the setter is setReleasable(). If the key is absent from the JSON, the field stays false.
     */
    @SerializedName("isReleasable")
    private boolean isReleasable;

    @SerializedName("remark")
    private String remark;

    @SerializedName("transactionAmount")
    private String transactionAmount;

    @SerializedName("transactionType")
    private String transactionType;

    public String getAsOfDateTransactionAmount() {
        return asOfDateTransactionAmount;
    }

    public String getBookingEndDate() {
        return bookingEndDate;
    }

    public String getBookingNo() {
        return bookingNo;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getDepositBookingType() {
        return depositBookingType;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public String getRemark() {
        return remark;
    }

    public String getTransactionAmount() {
        return transactionAmount;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public boolean isReleasable() {
        return isReleasable;
    }

    public void setAsOfDateTransactionAmount(
            String amount) {
        asOfDateTransactionAmount = amount;
    }

    public void setBookingEndDate(String endDate) {
        bookingEndDate = endDate;
    }

    public void setBookingNo(String number) {
        bookingNo = number;
    }

    public void setCreatedDate(long date) {
        createdDate = date;
    }

    public void setDepositBookingType(String type) {
        depositBookingType = type;
    }

    public void setDescription(String text) {
        description = text;
    }

    public void setId(long value) {
        id = value;
    }

    public void setReleasable(boolean releasable) {
        isReleasable = releasable;
    }

    public void setRemark(String text) {
        remark = text;
    }

    public void setTransactionAmount(String amount) {
        transactionAmount = amount;
    }

    public void setTransactionType(String type) {
        transactionType = type;
    }
}
