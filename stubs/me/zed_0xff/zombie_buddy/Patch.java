// Stand-in for the mod loader's patch annotation (me.zed_0xff.zombie_buddy): the loader stand-in
// ZombieBuddy reads these and weaves each patch class onto its target with ByteBuddy Advice.
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Patch {
    String className();

    String methodName();

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnEnter {
        boolean skipOn() default false;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnExit {
        Class<? extends Throwable> onThrowable() default NoException.class;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Argument {
        int value();

        boolean readOnly() default true;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Return {
        boolean readOnly() default true;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface This {
    }

    /** The default of OnExit.onThrowable: the exit advice runs on a normal return only. */
    final class NoException extends Throwable {
        private NoException() {
        }
    }
}
