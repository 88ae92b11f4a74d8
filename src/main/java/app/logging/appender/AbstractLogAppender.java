package app.logging.appender;

import ch.qos.logback.core.spi.e_2;
import ch.qos.logback.core.spi.h_2;
import ch.qos.logback.core.spi.i_2;

import f.a.a.a.b;
import f.a.a.a.c_2;

/**
 * Base log appender. The specific log appender will extend it and implement
 * its logic for deciding log outputs.
 */
public abstract class AbstractLogAppender extends e_2 implements i_2 {

    /**
     * Set only by start() and cleared only by stop(); q() reports it.
     */
    boolean started = false;

    @Override
    public boolean q() {
        return started;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    /**
     * Decides the reply for a single logging request from the arguments of that request.
     */
    public abstract h_2 decide(q.d.e_2 logger,
                               c_2 level,
                               b marker,
                               String layoutPatternVariant,
                               Object[] arguments,
                               Throwable throwable);


}
