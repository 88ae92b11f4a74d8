/*
 * Event that can hand itself to an EventVisitor.
 */
package proximity.listener

interface EventVisitable {
  fun accept(eventVisitor: EventVisitor)
}
