/*
 * Two-value enum, PRINCIPAL then TENANT, so their ordinals are 0 and 1.
 */
package net.torlevia.tcc.model;

public enum ResidentType {

    PRINCIPAL,
    TENANT
}
