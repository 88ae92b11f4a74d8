package app.logging.appender;

import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.spi.LifeCycle;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

/**
 * Base log appender. The specific log appender will extend it and implement
 * its logic for deciding log outputs.
 */
public abstract class AbstractLogAppender extends ContextAwareBase implements LifeCycle {

    /**
     * Set only by start() and cleared only by stop(); isStarted() reports it.
     */
    boolean started = false;

    @Override
    public boolean isStarted() {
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
    public abstract FilterReply decide(org.slf4j.Marker marker,
                               Logger logger,
                               Level level,
                               String layoutPatternVariant,
                               Object[] arguments,
                               Throwable throwable);


}
