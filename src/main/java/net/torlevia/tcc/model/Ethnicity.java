package net.torlevia.tcc.model;

/**
 * Ethnicity codes: Chinese, Malay, Indian or other.
 */
public enum Ethnicity {

    C,
    M,
    I,
    O
}
