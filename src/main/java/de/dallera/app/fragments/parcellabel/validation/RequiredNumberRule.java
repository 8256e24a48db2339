/*
 * Counts the digit characters in a value and reports a German error when there are fewer than the
 * configured minimum.
 */
package de.dallera.app.fragments.parcellabel.validation;

public class RequiredNumberRule extends AbstractValidationRule {
   private final int minimumNumberOfDigits;

   public RequiredNumberRule(String name, int minimumNumberOfDigits) {
      super(name);
      this.minimumNumberOfDigits = minimumNumberOfDigits;
   }

   @Override
   public String getErrorMessage(String value) {
      String countText;
      String numberText;
      // A minimum of 1 gets singular wording ("eine Zahl"). Any other minimum gets the number and
      // the plural, e.g. 3 gives "3 Zahlen".
      if (this.minimumNumberOfDigits == 1) {
         countText = "eine";
         numberText = " Zahl";
      } else {
         StringBuilder countBuilder = new StringBuilder();
         countBuilder.append("");
         countBuilder.append(this.minimumNumberOfDigits);
         countText = countBuilder.toString();
         numberText = " Zahlen";
      }

      String errorMessage = null;
      // A null value throws here.
      int length = value.length();
      int digitCount = 0;

      for(int i = 0; i < length; ++i) {
         // Character.isDigit also counts non-ASCII Unicode digits.
         if (Character.isDigit(value.charAt(i))) {
            ++digitCount;
         }
      }

      // Example: "Hauptstr. 5" with minimum 2 has one digit, giving "Hausnummer muss mindestens 2
      // Zahlen enthalten." A minimum of 0 or less never fails.
      if (digitCount < this.minimumNumberOfDigits) {
         StringBuilder message = new StringBuilder();
         message.append(this.getName());
         message.append(" muss mindestens ");
         message.append(countText);
         message.append(numberText);
         message.append(" enthalten.");
         errorMessage = message.toString();
      }

      return errorMessage;
   }
}
