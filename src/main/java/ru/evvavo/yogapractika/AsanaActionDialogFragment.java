/*
 * A two-item dialog: picking item 0 calls duplicateAsana and any other item calls removeAsana on
 * the listener. setDialogListener must be called before the fragment is created, or onCreate
 * dismisses it at once.
 */
package ru.evvavo.yogapractika;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks what to do with a user asana: copy it or remove it.
 */
public class AsanaActionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Held only in this field and not in the fragment arguments, so it is null after the system
     * recreates the fragment.
     */
    private AsanaActionDialogListener dialogListener;

    interface AsanaActionDialogListener {
        void duplicateAsana();

        void removeAsana();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in AsanaDurationDialogFragment, a fragment recreated by the system has no listener.
        if (dialogListener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order of these items matters, because onClick maps index 0 to copy.
        CharSequence[] items = {getString(R.string.edit_action_copy), getString(R.string.edit_action_remove)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.select_edit_action)
                .setItems(items, this);
        return builder.create();
    }

    public void setDialogListener(AsanaActionDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (0 == which) {
            dialogListener.duplicateAsana();
        } else {
            dialogListener.removeAsana();
        }
    }
}
