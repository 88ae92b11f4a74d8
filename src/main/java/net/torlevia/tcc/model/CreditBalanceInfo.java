/*
 * Gson target for a JSON object holding credit-balance records in an "entities" array; the list
 * stays null if that key is absent.
 */
package net.torlevia.tcc.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreditBalanceInfo {

    @SerializedName("entities")
    private List<CreditBalance> entities;

    public List<CreditBalance> getEntities() {
        return entities;
    }

    public void setEntities(List<CreditBalance> creditBalances) {
        entities = creditBalances;
    }
}
