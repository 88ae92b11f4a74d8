/*
 * Wraps a holiday response read with Gson: a list of HolidayEntity items and the search criteria
 * object, under the keys entities and holidaySearchCriteria.
 */
package net.torlevia.tcc.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Holiday {

    /**
     * Null, not an empty list, when the entities key is missing.
     */
    @SerializedName("entities")
    private List<HolidayEntity> mEntities;

    @SerializedName("holidaySearchCriteria")
    private HolidaySearchCriteria mHolidaySearchCriteria;

    public List<HolidayEntity> getEntities() {
        return mEntities;
    }

    public HolidaySearchCriteria getHolidaySearchCriteria() {
        return mHolidaySearchCriteria;
    }

    public void setEntities(List<HolidayEntity> entities) {
        mEntities = entities;
    }

    public void setHolidaySearchCriteria(HolidaySearchCriteria holidaySearchCriteria) {
        mHolidaySearchCriteria = holidaySearchCriteria;
    }

}
