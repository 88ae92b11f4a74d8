/*
 * Holds one feedback or fault report as read from JSON with Gson, including its nested
 * FaultReportRemark, plus a local isRemarkAble flag that carries no @SerializedName. Getters and
 * setters only pass values through. The class is Serializable, so the whole object, remark
 * included, can be passed through Java serialization.
 */
package net.torlevia.tcc.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FeedBack implements Serializable{

    /**
     * Typed as Object, so Gson fills it with whatever shape the JSON holds (a String, a number as
     * Double, a list or a map), and callers must check the type before using it.
     */
    @SerializedName("closedFilePath")
    private Object mClosedFilePath;

    @Expose
    @SerializedName("createdDate")
    private long createdDate;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("faultReportRemark")
    private FaultReportRemark mFaultReportRemark;

    @SerializedName("filePath")
    private String mFilePath;

    @SerializedName("id")
    private  Long  mId;

    @SerializedName("location")
    private String mLocation;

    @SerializedName("remarks")
    private String mRemarks;

    @SerializedName("serialNo")
    private String mSerialNo;

    @SerializedName("status")
    private String mStatus;


    @SerializedName("statusDesc")
    private String mStatusDesc;

    @SerializedName("subject")
    private String mSubject;


    private boolean isRemarkAble;

    public Object getClosedFilePath() {
        return mClosedFilePath;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns the remark typed as Object, although the field and the setter use FaultReportRemark,
     * so callers cast it back to read its fields.
     */
    public Object getFaultReportRemark() {
        return mFaultReportRemark;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public Long getId() {
        return mId;
    }

    public String getLocation() {
        return mLocation;
    }

    public boolean getRemarkAble() {
        return isRemarkAble;
    }

    public String getRemarks() {
        return mRemarks;
    }

    public String getSerialNo() {
        return mSerialNo;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getStatusDesc() {
        return mStatusDesc;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setClosedFilePath(Object closedFilePath) {
        mClosedFilePath = closedFilePath;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setFaultReportRemark(FaultReportRemark faultReportRemark) {
        mFaultReportRemark = faultReportRemark;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setId(Long id) {
        mId = id;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public void setRemarkAble(boolean isRemarkAble) {
        this.isRemarkAble = isRemarkAble;
    }

    public void setRemarks(String remarks) {
        mRemarks = remarks;
    }

    public void setSerialNo(String serialNo) {
        mSerialNo = serialNo;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public void setStatusDesc(String statusDesc) {
        mStatusDesc = statusDesc;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }
}
