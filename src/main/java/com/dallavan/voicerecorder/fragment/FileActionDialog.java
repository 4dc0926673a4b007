/*
 * Offers four actions for one recorded file, whose title and path travel in the arguments bundle
 * from newInstance to onCreate. Open with and share launch a chooser on a file URI with an audio
 * type; rename and delete instead report to the target fragment through onActivityResult with
 * request code 10. Delete first asks for confirmation in a second AlertDialog, then removes the
 * file and reports success, failure or absence. The caller must set a target fragment before
 * showing, because rename and delete call it without a check.
 */
package com.dallavan.voicerecorder.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dallavan.voicerecorder.R;

import java.io.File;

/**
 * Dialog for choosing action for a recorded audio file: Rename, Share, Delete, Open with
 */
public class FileActionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Shown in the dialog header; empty when the argument is missing.
     */
    private String fileTitle;

    private String filePath;

    /**
     * The keys written here must match those read back in onCreate.
     */
    public static FileActionDialog newInstance(String title, String path) {
        FileActionDialog dialog = new FileActionDialog();
        Bundle args = new Bundle();
        args.putString("com.dallavan.keys.TITLE", title);
        args.putString("com.dallavan.keys.FILE_PATH", path);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading from arguments rather than constructor fields lets the values return when the
        // framework recreates the fragment.
        fileTitle = getArguments().getString("com.dallavan.keys.TITLE", "");
        filePath = getArguments().getString("com.dallavan.keys.FILE_PATH", "");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate view
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action, null);

        // Set onClickListener directly to each action
        dialogView.findViewById(R.id.action_rename).setOnClickListener(this);
        dialogView.findViewById(R.id.action_share).setOnClickListener(this);
        dialogView.findViewById(R.id.action_delete).setOnClickListener(this);
        dialogView.findViewById(R.id.action_open_with).setOnClickListener(this);

        TextView tvTitle = dialogView.findViewById(R.id.text_title);
        tvTitle.setText(fileTitle);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set content view
        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        // Every action ends in dismiss(), including delete, whose confirmation is shown as a separate
        // AlertDialog.
        switch (view.getId()) {
            case R.id.action_open_with:
                openFileWith();
                break;
            case R.id.action_rename:
                // Outcomes go to the target fragment under request code 10. The result
                // code names the outcome: 1 rename, 2 deleted, 3 delete failed, 4 file missing.
                getTargetFragment().onActivityResult(10, 1, null);
                break;
            case R.id.action_share:
                shareFile();
                break;
            case R.id.action_delete:
                // The confirmation is built on the activity, so it stays on screen after the
                // dismiss below; its OK button then runs deleteFile.
                confirmDelete();
                break;
        }
        dismiss();
    }

    private void shareFile() {
        Intent shareFileIntent = new Intent();
        shareFileIntent.setAction(Intent.ACTION_SEND);
        shareFileIntent.setType("audio/*");
        // The chooser asks which app receives the file each time; EXTRA_STREAM carries a file URI
        // built from filePath.
        shareFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareFileIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        startActivity(Intent.createChooser(shareFileIntent, getString(R.string.share_to)));
    }

    private void openFileWith() {
        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        // Data and type are set together because setting them separately would clear one another.
        openFileIntent.setDataAndType(Uri.fromFile(new File(filePath)), "audio/*");
        startActivity(Intent.createChooser(openFileIntent, getString(R.string.open_file_with)));
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_delete_record))
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFile();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        builder.show();
    }
    
    private void deleteFile() {
        File file = new File(filePath);
        // Three outcomes map to result codes: the file existed and was removed gives 2, existed
        // but delete returned false gives 3, and no file at filePath gives 4.
        if (file.exists()) {
            if (file.delete()) {
                getTargetFragment().onActivityResult(10, 2, null);
            } else {
                getTargetFragment().onActivityResult(10, 3, null);
            }
        } else {
            getTargetFragment().onActivityResult(10, 4, null);
        }
    }
}
