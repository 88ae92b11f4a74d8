package app.logging.config;

import ch.qos.logback.core.r.g_2;
import ch.qos.logback.core.spi.i_2;
import ch.qos.logback.core.util.h_2;

import f.a.a.a.d_2;

public class StatusListenerInstaller {

    private static void addListenerByName(d_2 lc, String listenerClass) {
        g_2 listener = createListener(lc, listenerClass);
        registerListener(lc, listener);
    }

    /**
     * Returns null if h_2.f throws. The exception is only printed, so a bad class name never stops
     * setup.
     */
    private static g_2 createListener(d_2 lc, String listenerClass) {
        g_2 listener = null;
        try {
            listener = (g_2) h_2.f(listenerClass, g_2.class, lc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listener;
    }

    private static void registerListener(d_2 lc, g_2 listener) {
        if (listener == null)
            return;
        // The context is set and the listener started before it is added to lc.e(), so it is ready
        // when added.
        if (listener instanceof ch.qos.logback.core.spi.d_2) {
            ch.qos.logback.core.spi.d_2 m = (ch.qos.logback.core.spi.d_2) listener;
            m.p(lc);
        }
        if (listener instanceof i_2) {
            i_2 lcl = (i_2) listener;
            lcl.start();
        }
        lc.e().a(listener);
    }

    static void installDefaultListener(d_2 lc) {
        // The listener class name comes from the "logback.statusListenerClass" property. If h_2.i
        // accepts the value, nothing is installed.
        String listenerClass = h_2.d("logback.statusListenerClass");
        if (h_2.i(listenerClass))
            return;
        addListenerByName(lc, listenerClass);
    }
}
