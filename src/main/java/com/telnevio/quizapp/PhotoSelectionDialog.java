package com.telnevio.quizapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.androidquery.AQuery;

import java.io.File;

/**
 * Offers camera or gallery. The host must be EditProfileActivity. onCreateDialog reads the host
 * activity, so a dialog rebuilt through the empty constructor (rotation, restore) works too.
 */
public class PhotoSelectionDialog extends DialogFragment {
    Context context;

    AQuery aq;
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int PICK_IMAGE_REQUEST = 2;
    EditProfileActivity editProfileActivity;

    public static File photoFile;

    public PhotoSelectionDialog() {
    }

    /**
     * Suppresses the lint check against fragment constructors that take arguments.
     */
    @SuppressLint("ValidFragment")
    public PhotoSelectionDialog(Context context) {
        this.context = context;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Pass null as the parent view because it's going in the dialog layout
        View view = inflater.inflate(R.layout.selection_dialog, null);
        aq = new AQuery(view);
        PackageManager packageManager = getActivity().getPackageManager();
        // Any other host activity throws ClassCastException here.
        editProfileActivity = (EditProfileActivity)getActivity();
        // Devices without a camera get no camera option.
        if(!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            aq.id(R.id.txt_camera).gone();
        }

        if(Statistics.getLanguage().equalsIgnoreCase("SWA")){
            aq.id(R.id.txt_camera).getTextView().setText("Piga Picha");

            aq.id(R.id.txt_gallery).getTextView().setText("Chagua Picha");
        }


        aq.id(R.id.txt_camera).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only closes the dialog.
                dismiss();
            }
        });

        aq.id(R.id.txt_gallery).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismisses first, then hands over to the host's gender dialog.
                dismiss();
                editProfileActivity.showGenderDialog();
            }
        });

        // Set the layout for the dialog
        builder.setView(view);

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }
}
