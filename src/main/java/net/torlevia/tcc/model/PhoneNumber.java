package net.torlevia.tcc.model;

import java.io.Serializable;

/**
 * A phone number kept apart from its country code, e.g. countryCode "65" and number "91234567".
 */
public class PhoneNumber implements Serializable {

    private String countryCode;

    private String number;

    public String getCountryCode() {
        return countryCode;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The number with "+" and the country code in front, e.g. "+6591234567". Without a country
     * code the number alone is returned, and a missing number gives "".
     */
    public String getNumberWithCountryCode() {
        if (number == null || number.trim().isEmpty()) {
            return "";
        }
        if (countryCode == null || countryCode.trim().isEmpty()) {
            return number.trim();
        }
        String code = countryCode.trim();
        return (code.startsWith("+") ? code : "+" + code) + number.trim();
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
