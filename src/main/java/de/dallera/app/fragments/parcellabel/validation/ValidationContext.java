/*
 * Coordinates the validators of one form. addValidator stores each validator and wraps its field's
 * focus listener: gaining focus activates that field's validator, and losing focus runs
 * validateAll. validate goes through the stored validators in the order they were added and checks
 * those that are activated and whose field id was requested. validateAll requests the ids of all
 * stored fields.
 */
package de.dallera.app.fragments.parcellabel.validation;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ValidationContext {
   private final List<EditTextValidator> validators = new ArrayList<>();

   /**
    * Compares fields by reference, not by id, and returns the first validator registered for the
    * field, or null if there is none.
    */
   private final EditTextValidator findValidator(EditText editText) {
      Iterator<EditTextValidator> iterator = this.validators.iterator();

      EditTextValidator found = null;
      while(found == null && iterator.hasNext()) {
         EditTextValidator candidate = iterator.next();
         if (candidate.getEditText() == editText) {
            found = candidate;
         }
      }

      return found;
   }

   /**
    * Fields that share an id all match in validate, because validate compares ids, not views.
    */
   private final List<Integer> getAllEditTextIds() {
      List<Integer> ids = new ArrayList<>();
      Iterator<EditTextValidator> iterator = this.validators.iterator();

      while(iterator.hasNext()) {
         EditTextValidator validator = iterator.next();
         ids.add(validator.getEditText().getId());
      }

      return ids;
   }

   public final void activateAllValidators() {
      Iterator<EditTextValidator> iterator = this.validators.iterator();

      while(iterator.hasNext()) {
         iterator.next().activate();
      }

   }

   public final void addValidator(EditTextValidator validator) {
      this.validators.add(validator);
      // The listener present at this moment is kept and is still called first. A listener set on
      // the field later replaces this wrapper, and activation on focus then stops.
      validator.getEditText().setOnFocusChangeListener(new ValidationContext.SequentialActivationFocusListener(validator.getEditText().getOnFocusChangeListener()));
   }

   public final boolean validate(List<Integer> editTextIds) {
      boolean hasError = true;
      String errorMessage = null;
      Iterator<EditTextValidator> iterator = this.validators.iterator();

      while(iterator.hasNext()) {
         EditTextValidator validator = iterator.next();
         boolean applicable;
         if (validator.isActivated() && editTextIds.contains(validator.getEditText().getId())) {
            applicable = true;
         } else {
            applicable = false;
         }

         if (applicable) {
            validator.updateErrorLabel();
            // The loop does not stop at the first failure, so every applicable field gets its
            // label refreshed. Only the message of the last failing validator is kept.
            if (!validator.isValid()) {
               validator.notifyError();
               errorMessage = validator.getErrorMessage();
            }
         }
      }

      if (errorMessage == null) {
         hasError = false;
      }

      // Returns true when no applicable validator failed, or when the last failing one gives a
      // null message.
      return !hasError;
   }

   public final boolean validateAll() {
      return this.validate(this.getAllEditTextIds());
   }

   private final class SequentialActivationFocusListener implements View.OnFocusChangeListener {
      private final View.OnFocusChangeListener listener;

      public SequentialActivationFocusListener(View.OnFocusChangeListener listener) {
         this.listener = listener;
      }

      @Override
      public void onFocusChange(View view, boolean hasFocus) {
         View.OnFocusChangeListener previous = this.listener;
         if (previous != null) {
            previous.onFocusChange(view, hasFocus);
         }

         ValidationContext context = ValidationContext.this;
         // This cast holds because addValidator installs this listener only on EditTexts.
         EditText editText = (EditText)view;
         if (hasFocus) {
            EditTextValidator validator = context.findValidator(editText);
            if (validator != null) {
               validator.activate();
            }
         } else {
            // Losing focus re-checks the whole form, not just this field.
            context.validateAll();
         }
      }
   }
}
