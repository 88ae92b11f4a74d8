/*
 * Holds one condo record that Gson reads from or writes to JSON. Each @SerializedName ties a JSON
 * key to an m-prefixed field, so renaming a field leaves the JSON format alone, but editing an
 * annotation value changes which key is read. The accessors only read and assign fields, with no
 * checks.
 */
package net.torlevia.tcc.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Condo implements Serializable {

    @SerializedName("code")
    private String mCode;
    @SerializedName("createdBy")
    private String mCreatedBy;
    /**
     * Ids, dates and version are boxed Long, so a key missing from the JSON leaves the field null
     * rather than zero, and callers must check before unboxing.
     */
    @SerializedName("createdDate")
    private Long mCreatedDate;
    @SerializedName("id")
    private Long mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("updatedBy")
    private String mUpdatedBy;
    @SerializedName("updatedDate")
    private Long mUpdatedDate;
    @SerializedName("version")
    private Long mVersion;

    public String getCode() {
        return mCode;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public Long getCreatedDate() {
        return mCreatedDate;
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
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

    public void setCode(String code) {
        mCode = code;
    }

    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    public void setCreatedDate(Long createdDate) {
        mCreatedDate = createdDate;
    }

    public void setId(Long id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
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
