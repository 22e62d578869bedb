/*
 * Gives a plugin method an optional name, version and description, each an empty string by
 * default; the annotation is kept at run time so it can be read by reflection.
 */
package uz.yt.eimzo.kernel.spi.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin method callable over the WebSocket.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Func {
    String name() default "";

    String version() default "";

    String desc() default "";
}
