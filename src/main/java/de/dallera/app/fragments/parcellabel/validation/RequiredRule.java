/*
 * Reports "Bitte gib <name> an." when the value is null or has length zero.
 */
package de.dallera.app.fragments.parcellabel.validation;

import android.text.TextUtils;

public final class RequiredRule extends AbstractValidationRule {
   public RequiredRule(String name) {
      super(name);
   }

   @Override
   public String getErrorMessage(String value) {
      String errorMessage;
      // A value made only of spaces is not empty here, so it passes this rule.
      if (TextUtils.isEmpty(value)) {
         StringBuilder message = new StringBuilder();
         message.append("Bitte gib ");
         message.append(this.getName());
         message.append(" an.");
         errorMessage = message.toString();
      } else {
         errorMessage = null;
      }

      return errorMessage;
   }
}
