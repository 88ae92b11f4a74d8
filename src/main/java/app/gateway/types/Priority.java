/*
 * Priority levels and states, held in StatefulUnit's pendingMessages list.
 */
package app.gateway.types;

public enum Priority {
    PRIORITY_1,
    PRIORITY_2,
    PRIORITY_3,
    PRIORITY_4,
    PRIORITY_ALL,
    CAPTURED,
    DIVERTED,
    GROUP,
    NONE
}
