/*
 * One holiday from that response, holding its date, id, name and remark, with plain getters and
 * setters.
 */
package net.torlevia.tcc.model;

import com.google.gson.annotations.SerializedName;

public class HolidayEntity {

    /**
     * The date stays the raw JSON string; nothing here parses it, so any format handling falls to
     * the caller.
     */
    @SerializedName("holidayDate")
    private String mHolidayDate;

    /**
     * Boxed Long, null if the key is absent.
     */
    @SerializedName("id")
    private Long mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("remark")
    private String mRemark;

    public String getHolidayDate() {
        return mHolidayDate;
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getRemark() {
        return mRemark;
    }

    public void setHolidayDate(String holidayDate) {
        mHolidayDate = holidayDate;
    }

    public void setId(Long id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setRemark(String remark) {
        mRemark = remark;
    }

}
