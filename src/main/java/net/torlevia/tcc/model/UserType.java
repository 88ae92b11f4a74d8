package net.torlevia.tcc.model;

/**
 * The kind of user that logs in or resets a password.
 */
public enum UserType {

    RESIDENT
}
