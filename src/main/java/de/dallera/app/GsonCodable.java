/*
 * Marks a type, with source retention, so the compiler drops it and it leaves no runtime trace.
 */
package de.dallera.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface GsonCodable {
}
