package app.logging.config;

import ch.qos.logback.core.status.StatusListener;
import ch.qos.logback.core.spi.LifeCycle;
import ch.qos.logback.core.util.OptionHelper;

import ch.qos.logback.classic.LoggerContext;

public class StatusListenerInstaller {

    private static void addListenerByName(LoggerContext lc, String listenerClass) {
        StatusListener listener = createListener(lc, listenerClass);
        registerListener(lc, listener);
    }

    /**
     * Returns null if instantiateByClassName throws. The exception is only printed, so a bad class name never stops
     * setup.
     */
    private static StatusListener createListener(LoggerContext lc, String listenerClass) {
        StatusListener listener = null;
        try {
            listener = (StatusListener) OptionHelper.instantiateByClassName(listenerClass, StatusListener.class, lc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listener;
    }

    private static void registerListener(LoggerContext lc, StatusListener listener) {
        if (listener == null)
            return;
        // The context is set and the listener started before it is added to lc.getStatusManager(), so it is ready
        // when added.
        if (listener instanceof ch.qos.logback.core.spi.ContextAware) {
            ch.qos.logback.core.spi.ContextAware m = (ch.qos.logback.core.spi.ContextAware) listener;
            m.setContext(lc);
        }
        if (listener instanceof LifeCycle) {
            LifeCycle lcl = (LifeCycle) listener;
            lcl.start();
        }
        lc.getStatusManager().add(listener);
    }

    static void installDefaultListener(LoggerContext lc) {
        // The listener class name comes from the "logback.statusListenerClass" property. If isEmpty
        // accepts the value, nothing is installed.
        String listenerClass = OptionHelper.getSystemProperty("logback.statusListenerClass");
        if (OptionHelper.isEmpty(listenerClass))
            return;
        addListenerByName(lc, listenerClass);
    }
}
