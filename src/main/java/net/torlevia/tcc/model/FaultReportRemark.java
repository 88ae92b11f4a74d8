/*
 * Carries one remark attached to a fault report, mapping JSON keys such as createdBy and
 * faultReportId onto m-prefixed fields through Gson's @SerializedName, with plain getters and
 * setters and no other logic. It is Serializable, which lets a FeedBack that holds one go through
 * Java serialization as a whole.
 */
package net.torlevia.tcc.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FaultReportRemark implements Serializable {

    @SerializedName("createdBy")
    private String mCreatedBy;

    /**
     * Boxed Long fields stay null when the key is absent from the JSON, so callers must check
     * before unboxing them.
     */
    @SerializedName("createdDate")
    private Long mCreatedDate;

    @SerializedName("faultReportId")
    private String mFaultReportId;

    @SerializedName("id")
    private Long mId;

    @SerializedName("remark")
    private String mRemark;

    @SerializedName("updatedBy")
    private String mUpdatedBy;

    @SerializedName("updatedDate")
    private Long mUpdatedDate;

    @SerializedName("version")
    private Long mVersion;

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public Long getCreatedDate() {
        return mCreatedDate;
    }

    public String getFaultReportId() {
        return mFaultReportId;
    }

    public Long getId() {
        return mId;
    }

    public String getRemark() {
        return mRemark;
    }

    public String getUpdatedBy() {
        return mUpdatedBy;
    }

    public Long getUpdatedDate() {
        return mUpdatedDate;
    }

    public Long getVersion() {
        return mVersion;
    }

    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    public void setCreatedDate(Long createdDate) {
        mCreatedDate = createdDate;
    }

    public void setFaultReportId(String faultReportId) {
        mFaultReportId = faultReportId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public void setRemark(String remark) {
        mRemark = remark;
    }

    public void setUpdatedBy(String updatedBy) {
        mUpdatedBy = updatedBy;
    }

    public void setUpdatedDate(Long updatedDate) {
        mUpdatedDate = updatedDate;
    }

    public void setVersion(Long version) {
        mVersion = version;
    }

}
