package com.telnevio.quizapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Offers boy or girl and hands the chosen word to the host's showAvatarDialog. The host must be
 * EditProfileActivity; it is read from getActivity(), so a dialog recreated through the empty
 * constructor works as well.
 */
public class GenderSelectionDialog extends DialogFragment {

    public GenderSelectionDialog() {
    }

    /**
     * Suppresses the lint check against fragment constructors that take arguments.
     */
    @SuppressLint("ValidFragment")
    public GenderSelectionDialog(EditProfileActivity editProfileActivity) {
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] genders = Statistics.getLanguage().equalsIgnoreCase("SWA")
                ? new String[]{"Mvulana", "Msichana"}
                : new String[]{"Boy", "Girl"};
        // Any other host activity throws ClassCastException here.
        final EditProfileActivity editProfileActivity = (EditProfileActivity) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(editProfileActivity);
        // Tapping an item closes the dialog; showAvatarDialog matches the word ignoring case.
        builder.setItems(genders, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editProfileActivity.showAvatarDialog(genders[which]);
            }
        });
        return builder.create();
    }
}
