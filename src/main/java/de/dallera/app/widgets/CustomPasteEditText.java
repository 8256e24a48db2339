package de.dallera.app.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;

/**
 * Subclass of {@link EditText} that allows a third-party class to customize the paste behavior of
 * the field.
 */
public final class CustomPasteEditText extends ClearableEditText {

    /**
     * ClearableEditText gets no attributes here, so this form never has a clear button.
     */
    public CustomPasteEditText(final Context context) {
        super(context);
        this.init();
    }

    public CustomPasteEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public CustomPasteEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init() {
        this.setTypeface(Typeface.DEFAULT);

        // Routes paste from the selection toolbar to the handler as well. onTextContextMenuItem
        // covers the same paste id from the context menu.
        this.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                // Returning true lets the action mode start. onPrepareActionMode returns false
                // because the menu is left unchanged.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {
                // Nothing to do here...
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                // Every other item, and paste without a handler, returns false so the default
                // action runs.
                if (item.getItemId() == android.R.id.paste) {
                    if (CustomPasteEditText.this.pasteHandler != null) {
                        return CustomPasteEditText.this.pasteHandler.handlePaste(CustomPasteEditText.this);
                    } else {
                        return false;
                    }
                }

                return false;
            }

        });
    }

    @Override
    @SuppressWarnings("boxing")
    public boolean onTextContextMenuItem(final int id) {
        final boolean result;

        // The handler gets the first chance at paste. If it returns false or is unset, or the id
        // is anything else, the default implementation runs.
        if ((id == android.R.id.paste) && (this.pasteHandler != null)) {
            result = this.pasteHandler.handlePaste(this);
        } else {
            result = false;
        }

        if (!result) {
            super.onTextContextMenuItem(id);
        }

        // Always reports the item as handled, whatever super returned.
        return true;
    }

    /**
     * Interface that customizes the behavior when the user tries to paste into this edit text.
     */
    @SuppressWarnings("ConstantConditions")
    public interface PasteHandler {

        /**
         * Handle the paste event.
         *
         * @param editText the edit text
         * @return {@code true} if you handled pasting with your method
         * {@code false} if you did not handle the action
         */
        boolean handlePaste(@NonNull final EditText editText);

    }

    /**
     * Sets the {@code PasteHandler} that wishes to handle paste actions.
     *
     * @param pasteHandler the paste handler
     */
    public void setPasteHandler(@NonNull final PasteHandler pasteHandler) {
        // Only one handler is kept; a later call replaces the earlier one.
        this.pasteHandler = pasteHandler;
    }

    private PasteHandler pasteHandler;

}
