/*
 * Shows a single-choice list from a string array resource under a custom title bar, preselecting
 * the index stored under a preference key. Tapping an item saves its index under that key at once,
 * then branches on the title text compared with known strings: the two sort titles notify the
 * target fragment, the format title resets both bitrate preferences, and the bitrate title parses
 * and stores a number. Every tap ends by dismissing the dialog. Because branching uses the title,
 * the title passed to newInstance must equal one of those strings for any follow-up to run.
 */
package com.dallavan.voicerecorder.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dallavan.voicerecorder.MainActivity;
import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.core.AppUtils;

/**
 * Dialog for choosing an option
 */
public class SingleChoiceDialog extends DialogFragment {

    private String title;

    private int arrayResId;

    private SharedPreferences prefs;

    private String prefKey;

    /**
     * Loaded from the same array as the list items, so the tapped index which maps straight to
     * options[which].
     */
    private String[] options;

    public static SingleChoiceDialog newInstance(String title, int arrayResId, String prefKey) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();
        Bundle args = new Bundle();
        args.putString("com.dallavan.keys.TITLE", title);
        args.putInt("com.dallavan.keys.ARRAY_ID", arrayResId);
        args.putString("com.dallavan.keys.PREF", prefKey);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        arrayResId = args.getInt("com.dallavan.keys.ARRAY_ID", 0);
        title = args.getString("com.dallavan.keys.TITLE", "");
        prefKey = args.getString("com.dallavan.keys.PREF", "");
        prefs = AppUtils.getPreferences(getActivity());
        options = getResources().getStringArray(arrayResId);
    }

    // Build the dialog and return it
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_title_bar, null);
        TextView titleTV = dialogView.findViewById(R.id.text_title);
        titleTV.setText(title);
        // With no saved value, the first item is preselected.
        int checkedItem = prefs.getInt(prefKey, 0);
        // One editor is shared by every tap; each branch applies its own changes.
        final SharedPreferences.Editor editor = prefs.edit();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(dialogView);
        builder.setSingleChoiceItems(arrayResId, checkedItem,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item's index is stored, not its text, so reordering the array
                        // changes the meaning of saved values.
                        editor.putInt(prefKey, which).apply();
                        if (title.equals(getString(R.string.dialog_title_sort))) {
                            // Codes 11 and 12 tell the target fragment which sort setting
                            // changed.
                            getTargetFragment().onActivityResult(11, Activity.RESULT_OK, null);
                        } else if (title.equals(getString(R.string.dialog_title_sort_order))) {
                            getTargetFragment().onActivityResult(12, Activity.RESULT_OK, null);
                        } else if (title.equals(getString(R.string.menu_format))) {
                            // Changing the format zeroes both the bitrate index and its numeric
                            // value.
                            editor.putInt("com.dallavan.keys.PREF_BITRATE", 0);
                            editor.putInt("com.dallavan.keys.PREF_BITRATE_VALUE", 0).apply(); // also reset bitrate value
                            ((MainActivity) getActivity()).showMessage(getString(R.string.msg_set_file_type_success,
                                    options[which]));
                        } else if (title.equals(getString(R.string.menu_bitrate))) {
                            // The first space-separated word of the item must be an integer: an
                            // item such as "128 kbps" gives 128, anything else throws
                            // NumberFormatException.
                            int bitrate = Integer.parseInt(options[which].split(" ")[0]);
                            editor.putInt("com.dallavan.keys.PREF_BITRATE_VALUE", bitrate).apply();
                            ((MainActivity) getActivity()).showMessage(getString(R.string.msg_set_bitrate_success, bitrate));
                        }
                        dismiss();
                    }
                });
        return builder.create();
    }

}
