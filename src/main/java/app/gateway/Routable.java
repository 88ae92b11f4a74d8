package app.gateway;

/**
 * A message the hub posts sticky when isRoutable is true, so a later subscriber can still read it.
 */
public interface Routable {
    boolean isRoutable();
}
