package app.logging.config;

import ch.qos.logback.core.b;
import ch.qos.logback.core.i_2;
import ch.qos.logback.core.joran.spi.d_2;
import ch.qos.logback.core.o.a.f_2;

import f.a.a.a.e_2;
import f.a.a.a.g.a;

public class ComponentRegistrar {
    /**
     * Adds the same layout class and the same encoder class under both b and i_2. Then f_2.a gets
     * the same rs.
     */
    public static void registerRules(d_2 rs) {
        rs.a(b.class, "layout", e_2.class);
        rs.a(i_2.class, "layout", e_2.class);

        rs.a(b.class, "encoder", a.class);
        rs.a(i_2.class, "encoder", a.class);

        f_2.a(rs);
    }
}
