package app.logging.config;

import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.joran.spi.DefaultNestedComponentRegistry;
import ch.qos.logback.core.net.ssl.SSLNestedComponentRegistryRules;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

public class ComponentRegistrar {
    /**
     * Adds the same layout class and the same encoder class under both AppenderBase and
     * UnsynchronizedAppenderBase. Then SSLNestedComponentRegistryRules gets the same rs.
     */
    public static void registerRules(DefaultNestedComponentRegistry rs) {
        rs.add(AppenderBase.class, "layout", PatternLayout.class);
        rs.add(UnsynchronizedAppenderBase.class, "layout", PatternLayout.class);

        rs.add(AppenderBase.class, "encoder", PatternLayoutEncoder.class);
        rs.add(UnsynchronizedAppenderBase.class, "encoder", PatternLayoutEncoder.class);

        SSLNestedComponentRegistryRules.addDefaultNestedComponentRegistryRules(rs);
    }
}
