package de.dallera.app.models.gson;

import k.d.f.b;
import k.d.f.c;

/**
 * Gson Annotation based field exclusion strategy.
 */


public final class GsonExcludingStrategy implements b {
  @Override
  public boolean shouldSkipClass(Class<?> clazz) {
    // No class is skipped as a whole; exclusion works per field only.
    return false;
  }

  @Override
  public boolean shouldSkipField(c fieldAttributes) {
    // Skips any field carrying @GsonExclude.
    return fieldAttributes.a(GsonExclude.class) != null;
  }
}
