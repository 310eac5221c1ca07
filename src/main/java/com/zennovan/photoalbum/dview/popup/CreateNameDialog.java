/*
 * Builds its dialog in onCreateDialog from fields stored by setup, so setup must run before the
 * fragment is shown. The confirm button reads the EditText at the moment it is pressed and passes
 * the text to the callback; cancel only closes the dialog.
 */
package com.zennovan.photoalbum.dview.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zennovan.photoalbum.R;

/**
 * Text input dialog for a new message; the typed text goes to the callback on confirm.
 */
public class CreateNameDialog extends DialogFragment {

    public interface Callback {
        void onConfirm(String text);
    }

    /**
     * These are plain fields, not fragment arguments, so a recreated fragment falls back to empty
     * text and a null callback.
     */
    private String initialText = "";
    private Callback callback;

    public void setup(Context context, String initialText, Callback callback) {
        // A null initial text is shown as an empty field.
        this.initialText = initialText == null ? "" : initialText;
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        input.setMinLines(3);
        input.setHint(R.string.popup_note_hint);
        input.setText(initialText);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.popup_reply_title)
                .setView(input)
                .setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The null check covers a dialog rebuilt without setup; confirm then just
                        // closes it.
                        if (callback != null) {
                            callback.onConfirm(input.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.popup_cancel, null)
                .create();
    }
}
