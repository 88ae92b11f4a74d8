/*
 * Declares no fields, so Gson maps any criteria JSON to an empty instance and drops its contents.
 */
package net.torlevia.tcc.model;

public class HolidaySearchCriteria {
}
