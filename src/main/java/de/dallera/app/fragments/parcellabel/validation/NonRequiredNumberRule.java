/*
 * Makes the digit-count check optional: null or empty values pass, and any other value is checked
 * by RequiredNumberRule.
 */
package de.dallera.app.fragments.parcellabel.validation;

public final class NonRequiredNumberRule extends RequiredNumberRule {
   public NonRequiredNumberRule(String name, int minimumNumberOfDigits) {
      super(name, minimumNumberOfDigits);
   }

   @Override
   public String getErrorMessage(String value) {
      boolean empty;
      // This guard also keeps null away from super, which calls value.length() without a null
      // check.
      if (value != null && value.length() != 0) {
         empty = false;
      } else {
         empty = true;
      }

      String errorMessage;
      if (!empty) {
         errorMessage = super.getErrorMessage(value);
      } else {
         errorMessage = null;
      }

      return errorMessage;
   }
}
