/*
 * Makes Gson skip every field that carries GsonExclude, both when writing and when reading JSON,
 * and never skips a whole class.
 */
package de.dallera.app.models.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Gson Annotation based field exclusion strategy.
 */


public final class GsonExcludingStrategy implements ExclusionStrategy {
  @Override
  public boolean shouldSkipClass(Class<?> clazz) {
    return false;
  }

  @Override
  public boolean shouldSkipField(FieldAttributes fieldAttributes) {
    return fieldAttributes.getAnnotation(GsonExclude.class) != null;
  }
}
