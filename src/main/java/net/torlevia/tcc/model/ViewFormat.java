package net.torlevia.tcc.model;

/**
 * The viewFormat query value of API requests: EXTPUB for the public view of a record, MAX for
 * the fullest view.
 */
public enum ViewFormat {

    EXTPUB,
    MAX
}
