package app.gateway;

/**
 * Sends every event to both eventBus and subject, so each side sees the same events.
 */
public final class EventHub {
    private final org.greenrobot.eventbus.c_2 eventBus;
    private final i.a.d0.b<Object> subject;

    public EventHub() {
        super();
        this.eventBus = org.greenrobot.eventbus.c_2.b().a();
        this.subject = i.a.d0.b.h0(10);
    }

    private void publish(Object object) {
        this.subject.e(object);
    }

    private void clearSubscriptions() {
        this.eventBus.s();
    }

    /**
     * Synchronized with register and unregister, so no subscriber is added while subscriptions are
     * being cleared.
     */
    public synchronized void shutdown() {
        this.clearSubscriptions();
        this.subject.b();
    }

    public <T> T getStickyEvent(Class<T> eventClass) {
        return this.eventBus.f(eventClass);
    }

    public void postEvent(GatewayEvent event) {
        // Sticky events go through p and can be read later with getStickyEvent. Others go through
        // m.
        if (event.isSticky()) {
            this.eventBus.p(event);
        } else {
            this.eventBus.m(event);
        }
        this.publish(event);
    }

    public void post(Object object) {
        this.eventBus.m(object);
        this.publish(object);
    }

    /**
     * Checking k first makes repeated register calls harmless. Being synchronized keeps the check
     * and the change together.
     */
    public synchronized void register(Object subscriber) {
        if (!this.eventBus.k(subscriber)) {
            this.eventBus.r(subscriber);
        }
    }

    public boolean isRegistered(Object s) {
        return this.eventBus.t(s);
    }

    public synchronized void unregister(Object subscriber) {
        // Unregistering a subscriber that was never registered does nothing.
        if (this.eventBus.k(subscriber)) {
            this.eventBus.v(subscriber);
        }
    }
}
