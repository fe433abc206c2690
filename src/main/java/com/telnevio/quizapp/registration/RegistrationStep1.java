/*
 * Builds the first registration page. It inflates the form with name, age and sample-question
 * inputs, switches the labels and button text to Swahili when the saved language is "SWA", and
 * applies two fonts from assets. The inputs carry the ids that
 * RegistrationActivity.onChangePageClick looks up, so that activity reads and validates what is
 * typed here.
 */
package com.telnevio.quizapp.registration;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.telnevio.quizapp.R;
import com.telnevio.quizapp.Statistics;

public class RegistrationStep1 extends Fragment {
    EditText fullNameEt, ageEt, sampleQuestion;
    Button btnnext;
    private String fullName, age, answer;
    private AwesomeValidation formVaidation;
    private Context context;
    private TextView fullNameTx, ageTx, sampleQuestionTx,headingText;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_fragment1, container, false);
        fullNameEt = (EditText) view.findViewById(R.id.editName);
        ageEt = (EditText) view.findViewById(R.id.editAge);
        headingText = (TextView) view.findViewById(R.id.heading1);
        sampleQuestion = (EditText) view.findViewById(R.id.sampleQuestion);
        context = getContext();
        btnnext = (Button) view.findViewById(R.id.btnnext);
        fullNameTx = (TextView) view.findViewById(R.id.fullNameTx);
        ageTx = (TextView) view.findViewById(R.id.ageTx);
        sampleQuestionTx = (TextView) view.findViewById(R.id.sampleQuestionTx);


        // Only "SWA", in any letter case, changes the text; any other language keeps the layout's
        // own strings.
        if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
            fullNameTx.setText("Jina");
            ageTx.setText("Umri (Miaka 6-16 tu)");
            btnnext.setText("Endelea");
            headingText.setText("Tuambie kuhusu wewe");
            sampleQuestionTx.setText("Somo Ulipendalo");

        }

        // Both fonts are loaded from assets each time the view is created; a missing font file
        // makes createFromAsset throw, and the page is not built.
        Typeface oogieBoogie = Typeface.createFromAsset(context.getAssets(), "fonts/OogieBoogie.ttf");
        Typeface gotham = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Medium.otf");
        headingText.setTypeface(oogieBoogie);
        btnnext.setTypeface(gotham);
        fullNameEt.setTypeface(gotham);
        ageEt.setTypeface(gotham);
        sampleQuestion.setTypeface(gotham);
        fullNameTx.setTypeface(gotham);
        ageTx.setTypeface(gotham);
        sampleQuestionTx.setTypeface(gotham);

        // The inputs are filled from this fragment's fullName, age and answer fields after the
        // fonts are set, so that text shows in the Gotham face.
        fullNameEt.setText(fullName);
        ageEt.setText(age);
        sampleQuestion.setText(answer);


        return view;


    }

}
