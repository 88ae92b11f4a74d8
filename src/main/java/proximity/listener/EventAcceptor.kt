/*
 * Takes any EventVisitable; the type parameter only bounds the argument.
 */
package proximity.listener

interface EventAcceptor {
  fun <T : EventVisitable> accept(t: T)
}
