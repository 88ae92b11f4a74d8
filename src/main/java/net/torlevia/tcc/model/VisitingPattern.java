package net.torlevia.tcc.model;

/**
 * How a frequent visitor comes: now and then, or on set days of the week.
 */
public enum VisitingPattern {

    ADHOC,
    FREQUENT
}
