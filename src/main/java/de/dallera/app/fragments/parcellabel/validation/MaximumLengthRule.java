/*
 * Reports an error when a value, after trimming, is longer than the limit. Null or empty input is
 * accepted, so requiring a value is left to other rules.
 */
package de.dallera.app.fragments.parcellabel.validation;

import android.text.TextUtils;

public final class MaximumLengthRule extends AbstractValidationRule {
   private final int maximumLength;

   public MaximumLengthRule(String name, int maximumLength) {
      super(name);
      this.maximumLength = maximumLength;
   }

   @Override
   public String getErrorMessage(String value) {
      String errorMessage = null;
      if (!TextUtils.isEmpty(value)) {
         int end = value.length() - 1;
         int start = 0;
         boolean startFound = false;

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
               if (!whitespace) {
                  startFound = true;
               } else {
                  ++start;
               }
            } else {
               if (!whitespace) {
                  break;
               }

               --end;
            }
         }

         String trimmed = value.subSequence(start, end + 1).toString();
         // Example: "  Berlin  " with limit 5 trims to "Berlin". Its length 6 is greater than 5,
         // giving "Ort darf höchstens 5 Zeichen enthalten".
         if (trimmed.length() > this.maximumLength) {
            StringBuilder message = new StringBuilder();
            message.append(this.getName());
            message.append(" darf höchstens ");
            message.append(this.maximumLength);
            message.append(" Zeichen enthalten");
            errorMessage = message.toString();
         }

         return errorMessage;
      } else {
         return null;
      }
   }
}
