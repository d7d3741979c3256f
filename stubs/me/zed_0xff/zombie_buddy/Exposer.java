// Stand-in for the mod loader's Exposer (me.zed_0xff.zombie_buddy): the Lua class annotation only.
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class Exposer {
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface LuaClass {
        String name();
    }

    private Exposer() {
    }
}
