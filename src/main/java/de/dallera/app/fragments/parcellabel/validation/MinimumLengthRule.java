/*
 * Reports an error when a value, after trimming, is shorter than the limit, using the same
 * trimming loop as MaximumLengthRule.
 */
package de.dallera.app.fragments.parcellabel.validation;

import android.text.TextUtils;

public final class MinimumLengthRule extends AbstractValidationRule {
   private final int minimumLength;

   public MinimumLengthRule(String name, int minimumLength) {
      super(name);
      this.minimumLength = minimumLength;
   }

   @Override
   public String getErrorMessage(String value) {
      String errorMessage = null;
      // Only null and "" skip the check. A value of only blanks is not empty here, trims to "",
      // and so fails any limit above zero.
      if (!TextUtils.isEmpty(value)) {
         int end = value.length() - 1;
         boolean startFound = false;
         int start = 0;

         // strips characters up to and including ' ' from both ends
         while(start <= end) {
            int index;
            if (!startFound) {
               index = start;
            } else {
               index = end;
            }

            boolean whitespace;
            if (value.charAt(index) <= 32) {
               whitespace = true;
            } else {
               whitespace = false;
            }

            if (!startFound) {
               if (whitespace) {
                  ++start;
               } else {
                  startFound = true;
               }
            } else {
               if (!whitespace) {
                  break;
               }

               --end;
            }
         }

         String trimmed = value.subSequence(start, end + 1).toString();
         // Example: " 12 " with limit 4 trims to "12". Its length 2 is less than 4, giving "PLZ
         // muss mindestens 4 Zeichen enthalten."
         if (trimmed.length() < this.minimumLength) {
            StringBuilder message = new StringBuilder();
            message.append(this.getName());
            message.append(" muss mindestens ");
            message.append(this.minimumLength);
            message.append(" Zeichen enthalten.");
            errorMessage = message.toString();
         }

         return errorMessage;
      } else {
         return null;
      }
   }
}
