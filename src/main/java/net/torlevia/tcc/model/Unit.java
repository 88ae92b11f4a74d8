package net.torlevia.tcc.model;

import java.io.Serializable;

/**
 * The condo unit a user lives in, as the server sends it inside the user profile and events.
 */
public class Unit implements Serializable {

    private String blockNo;

    private String condoCode;

    private Long condoId;

    private String condoName;

    private Long id;

    private String unitCode;

    private String unitNo;

    private String unitType;

    public String getBlockNo() {
        return blockNo;
    }

    public String getCondoCode() {
        return condoCode;
    }

    public Long getCondoId() {
        return condoId;
    }

    public String getCondoName() {
        return condoName;
    }

    public Long getId() {
        return id;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public String getUnitType() {
        return unitType;
    }
}
