/*
 * Marks a field for GsonExcludingStrategy to skip; runtime retention keeps the mark visible to
 * reflection.
 */
package de.dallera.app.models.gson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface GsonExclude {
}
