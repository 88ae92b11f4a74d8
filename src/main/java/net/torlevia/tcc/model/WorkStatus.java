package net.torlevia.tcc.model;

/**
 * Work status: working or not working.
 */
public enum WorkStatus {

    W,
    N
}
