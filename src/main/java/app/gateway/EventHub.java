/*
 * Sends each posted event both to a private EventBus and to a ReplaySubject that keeps the 10
 * latest items. postEvent picks sticky or plain delivery from the event's isRoutable flag, while
 * post always delivers plain. register and unregister check registration first and are
 * synchronized, so repeated calls do nothing extra. shutdown removes all sticky events and
 * completes the subject.
 */
package app.gateway;

public final class EventHub {
    private final org.greenrobot.eventbus.EventBus eventBus;
    private final io.reactivex.subjects.ReplaySubject<Object> subject;

    public EventHub() {
        super();
        // builder().build() creates a bus separate from EventBus.getDefault(), so only subscribers
        // registered through this hub receive these events.
        this.eventBus = org.greenrobot.eventbus.EventBus.builder().build();
        // createWithSize(10) bounds the replay buffer; after an 11th item the oldest one is
        // dropped.
        this.subject = io.reactivex.subjects.ReplaySubject.createWithSize(10);
    }

    private void publish(Object object) {
        this.subject.onNext(object);
    }

    /**
     * Only sticky events are removed here; registered subscribers stay registered.
     */
    private void clearSubscriptions() {
        this.eventBus.removeAllStickyEvents();
    }

    public synchronized void shutdown() {
        this.clearSubscriptions();
        this.subject.onComplete();
    }

    public <T> T getStickyEvent(Class<T> eventClass) {
        return this.eventBus.getStickyEvent(eventClass);
    }

    public void postEvent(Routable event) {
        // Sticky events go through postSticky and can be read later with getStickyEvent. Others go
        // through post.
        if (event.isRoutable()) {
            this.eventBus.postSticky(event);
        } else {
            this.eventBus.post(event);
        }
        this.publish(event);
    }

    public void post(Object object) {
        this.eventBus.post(object);
        this.publish(object);
    }

    /**
     * Checking isRegistered first makes repeated register calls harmless. Being synchronized keeps
     * the check and the change together.
     */
    public synchronized void register(Object subscriber) {
        if (!this.eventBus.isRegistered(subscriber)) {
            this.eventBus.register(subscriber);
        }
    }

    /**
     * Returns true only when s is the sticky event currently stored for its class.
     */
    public boolean removeStickyEvent(Object s) {
        return this.eventBus.removeStickyEvent(s);
    }

    public synchronized void unregister(Object subscriber) {
        if (this.eventBus.isRegistered(subscriber)) {
            this.eventBus.unregister(subscriber);
        }
    }
}
