package net.torlevia.tcc.model;

/**
 * Residential status: Singapore citizen, permanent resident or other.
 */
public enum ResidentialStatusType {

    SGP,
    PR,
    OTH
}
