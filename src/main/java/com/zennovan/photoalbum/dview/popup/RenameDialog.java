/*
 * Builds an AlertDialog around an EditText filled with the setup text, with the cursor at the end.
 * Confirm reports the text with isDelete false. In mode 1 a neutral button reports the current
 * text with isDelete true, so the listener must check the flag before using the text. Any mode
 * other than 1 behaves as create.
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
 * Text input dialog for a note: mode 0 creates, mode 1 edits and also offers delete.
 */
public class RenameDialog extends DialogFragment {

    public interface Listener {
        void onResult(String newName, boolean isDelete);
    }

    private String initialText = "";
    /**
     * Only the value 1 changes anything: it selects the edit title and adds the delete button.
     */
    private int mode;
    private Listener listener;

    public void setup(Context context, String initialText, int mode, Listener listener) {
        this.initialText = initialText == null ? "" : initialText;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        input.setMinLines(3);
        input.setHint(R.string.popup_note_hint);
        input.setText(initialText);
        // Places the cursor after the filled-in text, so typing adds to it.
        input.setSelection(input.getText().length());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(mode == 1 ? R.string.popup_note_edit : R.string.popup_note_new)
                .setView(input)
                .setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onResult(input.getText().toString(), false);
                        }
                    }
                })
                .setNegativeButton(R.string.popup_cancel, null);
        // Without this branch, a create dialog has no way to report isDelete true.
        if (mode == 1) {
            builder.setNeutralButton(R.string.popup_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onResult(input.getText().toString(), true);
                    }
                }
            });
        }
        return builder.create();
    }
}
