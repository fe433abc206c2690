/*
 * Lets the player edit the stored profile (name, language, avatar) and, when opened from a game
 * screen, the current subtopic's difficulty. It sends the changes to the quiz server and then goes
 * back to the screen named by the RETURN_CLASS intent extra. onCreate loads the Profile whose id
 * Statistics holds, fills the widgets and records baseline values, then
 * alterSubjectTopicDifficultyVisibility either hides the game section or fills it and attaches the
 * spinner listeners. An avatar chosen in showAvatarDialog is kept as a grid index until the update
 * button or the save-changes dialog sends it; a successful server reply reaches postProfileResult,
 * which saves the Profile and copies its fields into Statistics. Back and cancel both run
 * checkForInputDataChanges, which compares the current input with the baselines before leaving.
 */
package com.telnevio.quizapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.squareup.picasso.Picasso;
import com.telnevio.quizapp.adapters.AvatarAdapter;
import com.telnevio.quizapp.adapters.RoundedCornersTransform;
import com.telnevio.quizapp.gamewizard.AdventureStageActivity;
import com.telnevio.quizapp.gamewizard.GameActivity;
import com.telnevio.quizapp.model.AvatarDTO;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.Profile;
import com.telnevio.quizapp.model.Subject;
import com.telnevio.quizapp.model.Subtopic;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fields hold the widgets and also the baselines captured during setup (username, age,
 * initialSpinnerValue, initialDifficultyValue, spinnerValue). The change check and the save paths
 * compare against these baselines and refresh them.
 */
public class EditProfileActivity extends AppCompatActivity {

    private static final String TAG = "EditProfileActivity";
            String URL = "https://quizapp.example/quiz/?json=quiz/upload_profile_image";
    EditText usernameTxt, ageTxt;
    ImageView avatarView,editImageIcon;
    Button updatebutton, finishButton;
    private Spinner languageSpinner;
    Profile profile;

    List<AvatarDTO> avatarDTOs;
    private TextView headingText, fullNameTx, ageTx, languageTxt, subjectHeading, topicHeading, difficultyHeading;
    private EditText subjectTitle, topicTitle;
    private Spinner difficultySpinner;
    GridView avatarGridView;
    Dialog avatarDialog;
    private View dividerView;


    private TextView headingTxt;
    /**
     * The camera flag is only ever cleared in this class, never set. The avatar flag is set when
     * Finish confirms a grid choice and cleared once the update button sends it; together with the
     * language check they decide whether leaving asks to save.
     */
    boolean isImageChangedWithCamera = false;
    boolean isImageChangedWithAvatar = false;

    /**
     * Order matters: position 0 is ENG and 1 is SWA. onCreate selects by that position, and the
     * language listener indexes this array with the spinner position to learn the chosen code.
     */
    private String[] language = {"ENG", "SWA"};
    /**
     * Both difficulty arrays list the levels in the same order, so spinner positions 0, 1 and 2
     * mean Easy, Medium and Hard in either language. The language listener relies on this when it
     * swaps adapters.
     */
    private String[] difficultyEnglish = {"Easy", "Medium", "Hard"};
    private String[] difficultySwahili = {"Rahisi", "Kati", "Ngumu"};
    private ArrayAdapter<String> difficultyAdapter;
    private ArrayAdapter<String> languageAdapter;
    /**
     * Avatar URL waiting to be saved. The one-argument submitProfileAttachment sets it, and
     * postProfileResult copies it into the profile after a successful update.
     */
    String attachmentUrl = "";
    private Context context;
    private Typeface gotham;
    private Typeface oogie_font;//title, heading
    String gender = "";
    /**
     * A one-element final array, so the anonymous grid and button listeners can write to it. It
     * holds the chosen grid position into avatarDTOs, with -1 meaning nothing has been picked yet.
     */
    final int[] previousSelectedView = {-1};
    private String username;
    private String age;
    /**
     * Language shown when the screen opened. The save dialog compares it with the spinner to
     * decide whether the current game session must be reset.
     */
    private String initialSpinnerValue;
    /**
     * Difficulty label at setup, in whatever language the difficulty spinner currently shows. The
     * language listener translates it so it can still be compared with the spinner text.
     */
    private String initialDifficultyValue;

    /**
     * Language last written to the profile. The change check compares the spinner against this,
     * not against initialSpinnerValue, so a language already saved does not ask again.
     */
    private String spinnerValue;
    private ProgressDialog messageDialog = null;
    private ProgressDialog mDialog;
    /**
     * True only when the difficulty section was filled. Code that reads the difficulty spinner
     * checks this first, because the spinner has no adapter when the section is hidden.
     */
    private boolean gameStatsLoaded;
    /**
     * False until the difficulty spinner's first selection callback. That callback is used to
     * restore the initial index instead of being treated as a user choice.
     */
    private boolean userClickedSpinner;
    private int initialDifficultyIndex;
    /**
     * Set by the cancel button so that, after a save started from the dialog, postProfileResult
     * leaves the screen; the back key leaves this false.
     */
    private boolean cancelBtnClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // Baselines start empty and are overwritten below once the profile has been read.
        username = "";
        age = "";
        initialSpinnerValue = "";
        initialDifficultyValue = "";
        userClickedSpinner = false;
        cancelBtnClicked = false;
        oogie_font = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");
        gotham = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
        avatarDTOs = new ArrayList<>();
        context = this;
        // Statistics keeps the profile id as a string. Long.parseLong throws NumberFormatException
        // on a non-numeric value, so the screen needs a valid stored id to open.
        profile = Profile.findById(Profile.class, Long.parseLong(Statistics.getProfile()));
        avatarView = (ImageView) findViewById(R.id.profile_image);
        editImageIcon = (ImageView) findViewById(R.id.edit_image_icon);
        // The pencil icon opens the photo source dialog.
        editImageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PhotoSelectionDialog(EditProfileActivity.this).show(getFragmentManager(), "photo");
            }
        });
        usernameTxt = (EditText) findViewById(R.id.editName);
        ageTxt = (EditText) findViewById(R.id.editAge); //edittext
        updatebutton = (Button) findViewById(R.id.updatebutton);
        languageSpinner = (Spinner) findViewById(R.id.spinner1);
        headingText = (TextView) findViewById(R.id.heading2);
        fullNameTx = (TextView) findViewById(R.id.fullNameTx);
        ageTx = (TextView) findViewById(R.id.ageTx);
        languageTxt = (TextView) findViewById(R.id.languageTxt);
        dividerView = findViewById(R.id.divider);
        subjectHeading = (TextView) findViewById(R.id.subjectHeading);
        subjectTitle = (EditText) findViewById(R.id.subjectTitle);
        topicHeading = (TextView) findViewById(R.id.topicHeading);
        topicTitle = (EditText) findViewById(R.id.topicTitle);
        difficultyHeading = (TextView) findViewById(R.id.difficultyHeading);
        difficultySpinner = (Spinner) findViewById(R.id.difficultySpinner);

        languageAdapter = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item, language);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);

        // The comparison ignores case, and any language other than ENG selects position 1 (SWA).
        // This runs before any listener is attached to the language spinner.
        if (profile.getLanguage().equalsIgnoreCase("ENG"))
            languageSpinner.setSelection(0);
        else
            languageSpinner.setSelection(1);


        //show selected image in profile
        String imageUrl = profile.getAvatar();
        // Only a stored, non-empty avatar URL is loaded; otherwise the layout's own image stays.
        // Picasso shows avatarpng if loading fails and rounds the corners.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.with(this)
                    .load(imageUrl)
                    .error(R.drawable.avatarpng)
                    .transform(new RoundedCornersTransform())
                    .into(avatarView);
        }


        usernameTxt.setTextSize(14);
        ageTxt.setTextSize(14);
        // set profile
        username = profile.getName();
        usernameTxt.setText(username);
        // The int age becomes its decimal text, e.g. 9 becomes "9". This text is also the baseline
        // the change check compares ageTxt with.
        age = profile.getAge() + "";
        ageTxt.setText(age);
        // Focus and clicks are disabled, so the age is shown read-only. The save paths still parse
        // this text.
        ageTxt.setFocusable(false);
        ageTxt.setFocusableInTouchMode(false);
        ageTxt.setClickable(false);//not clickable
        // Tapping the avatar opens the gender selection dialog; showAvatarDialog takes the chosen
        // gender word.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderDialog();
            }
        });
        updatebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An avatar picked in the grid takes the avatar path: its URL goes into
                // attachmentUrl and updateProfileWithAvatar runs. The index is valid here because
                // Finish sets the flag only after a position was chosen. The flag is cleared so
                // the next press does a plain update.
                if (isImageChangedWithAvatar){
                         submitProfileAttachment(avatarDTOs.get(previousSelectedView[0]).getUrl());
                         isImageChangedWithAvatar = false;
                }
                else
                    updateProfile();
            }
        });
        // The avatar dialog is built once and reused on every show. Touching outside does not
        // close it, so the only way out is the Finish button after a picture is chosen.
        avatarDialog = new Dialog(context, R.style.DialogTheme);
        avatarDialog.setContentView(R.layout.avatar_layout);
        avatarDialog.setCanceledOnTouchOutside(false);
        headingTxt = (TextView) avatarDialog.findViewById(R.id.heading1);
        headingTxt.setTypeface(oogie_font);
        headingTxt.setTextColor(Color.rgb(10, 168, 234));//#0AA8EA
        finishButton = (Button) avatarDialog.findViewById(R.id.finish);

        // Swahili labels replace the layout's English text when the stored language is SWA.
        if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
            headingText.setText("Picha yako ");
            headingTxt.setText("Chagua Picha");
            fullNameTx.setText("Jina");
            ageTx.setText("Umri Wako (Miaka 6-16 tu)");
            finishButton.setText("Malizia");
            languageTxt.setText("Chagua lugha");
            subjectHeading.setText("Somo unalofanya");
            topicHeading.setText("Mada unayofanya");
            difficultyHeading.setText("Ugumu wa Mada unayofanya");
        }

        // Only the text set here depends on the language; each server call below replaces mDialog
        // with a new dialog whose text is always English.
        mDialog = new ProgressDialog(context);
        mDialog.setIndeterminate(true);
        if(Statistics.getLanguage().equalsIgnoreCase("SWA")){
            mDialog.setMessage("Tafadhali subiri....");
        }else
            mDialog.setMessage("Please wait....");


        // Must run after every view lookup and after the listeners above. The Congratulations path
        // removes the avatar listener and replaces the update button's listener set earlier in
        // this method.
        alterSubjectTopicDifficultyVisibility();

        // Read after setSelection above, so both baselines hold the language the profile opened
        // with.
        initialSpinnerValue = String.valueOf(languageSpinner.getSelectedItem());
        spinnerValue = initialSpinnerValue;
    }

    private void alterSubjectTopicDifficultyVisibility() {
        // The RETURN_CLASS extra is required. getStringExtra returns null when it is absent, and
        // the equalsIgnoreCase calls below would then throw NullPointerException.
        String prevClassName = getIntent().getStringExtra("RETURN_CLASS");
        boolean cameFromBadgesScreen = prevClassName.equalsIgnoreCase("AdventureHomeActivity");
        boolean cameFromSubjectsScreen = prevClassName.equalsIgnoreCase("SubjectsActivity");
        boolean cameFromTopicsActivity = prevClassName.equalsIgnoreCase("TopicsActivity");
        boolean cameFromAdventureStage = prevClassName.equalsIgnoreCase("AdventureStageActivity");
        boolean cameFromCongratulations = prevClassName.equalsIgnoreCase("CongratulationsActivity");

        // These five callers hide the subject, topic and difficulty section. Any other caller,
        // such as GameActivity, gets the section filled from the current game.
        boolean cameFromValidPlace = cameFromBadgesScreen || cameFromSubjectsScreen || cameFromTopicsActivity;

        if (cameFromValidPlace || cameFromAdventureStage || cameFromCongratulations) {//hide the subjectTitles
            dividerView.setVisibility(View.GONE);
            subjectTitle.setVisibility(View.GONE);
            subjectHeading.setVisibility(View.GONE);
            topicTitle.setVisibility(View.GONE);
            topicHeading.setVisibility(View.GONE);
            difficultySpinner.setVisibility(View.GONE);
            difficultyHeading.setVisibility(View.GONE);

            // From an adventure stage the name stays editable but turns dark green, while age and
            // language are locked.
            if (cameFromAdventureStage){
                usernameTxt.setTextColor(Color.parseColor("#006400"));// dark green
                ageTxt.setEnabled(false);
                languageSpinner.setEnabled(false);
            }

            // From the congratulations screen the whole form is read-only. The update button turns
            // into a red Delete button that calls deleteAccount directly, without the confirmation
            // dialog used by deleteProfile.
            if (cameFromCongratulations){
                usernameTxt.setEnabled(false);
                ageTxt.setEnabled(false);
                languageSpinner.setEnabled(false);
                avatarView.setOnClickListener(null);
                editImageIcon.setVisibility(View.INVISIBLE);

                findViewById(R.id.deleteprofile).setVisibility(View.INVISIBLE);
                updatebutton.setText("Delete");
                updatebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteAccount();
                    }
                });
                updatebutton.setBackgroundDrawable(getResources().getDrawable( R.drawable.redbutton_bg));

            }

       } else {

           // Grey text marks the fields in the game section that cannot be edited.
           subjectTitle.setTextColor(Color.parseColor("#9f9f9f"));
           topicTitle.setTextColor(Color.parseColor("#9f9f9f"));
           ageTxt.setTextColor(Color.parseColor("#9f9f9f"));

            // Set before filling, so checkAndUpdateDifficultyLevel and the change check know the
            // difficulty spinner has data.
            gameStatsLoaded = true;
            fillSubtopicAndSubtopicLevel();
            setListenersOnSpinners();
        }
    }

    private void fillSubtopicAndSubtopicLevel() {

        // Get info from game
        String gameId = Statistics.getCurrentGameId();
        String currentTopic = Statistics.getSubtopic();
        // The stored difficulty key is "gameId,subtopic,Difficulty", e.g. game 7 and subtopic 42
        // give "7,42,Difficulty". checkAndUpdateDifficultyLevel writes to the same key format.
        String difficultLevel = Statistics.getSubtopicDifficulty(gameId + "," + currentTopic + ",Difficulty");

        // The labels follow the stored language, but the stored value is compared as English
        // words. Easy maps to 0 and Medium to 1; anything else, including an empty or unknown
        // value, maps to 2 (Hard). The index is kept for the difficulty listener.
        if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
            difficultyAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_dropdown_item, difficultyEnglish);
            difficultyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            difficultySpinner.setAdapter(difficultyAdapter);

            if (difficultLevel.equalsIgnoreCase("Easy")) {
                difficultySpinner.setSelection(0, true);
                initialDifficultyIndex = 0;
            }
            else if (difficultLevel.equalsIgnoreCase("Medium")) {
            difficultySpinner.setSelection(1, true);
                initialDifficultyIndex = 1;
            }
            else {
            difficultySpinner.setSelection(2, true);
                initialDifficultyIndex = 2;

            }
        } else {
            difficultyAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_dropdown_item, difficultySwahili);
            difficultyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            difficultySpinner.setAdapter(difficultyAdapter);
            if (difficultLevel.equalsIgnoreCase("Easy")) {
                difficultySpinner.setSelection(0);
                initialDifficultyIndex = 0;
            }
            else if (difficultLevel.equalsIgnoreCase("Medium")) {
            difficultySpinner.setSelection(1);
                initialDifficultyIndex = 1;
            }
            else {
            difficultySpinner.setSelection(2);
                initialDifficultyIndex = 2;
            }
        }

        //Get remaining info
        String subjectTitleString = "N/A";
        String topicTitleString = "N/A";

        String currentSubject = Statistics.getSubject();

        // The lookup is skipped when the subject is empty or equals Utils.getName(). It uses the
        // ORM's query on the subjectid column, and only a single match is accepted.
        if (!currentSubject.equalsIgnoreCase(Utils.getName()) && !currentSubject.equalsIgnoreCase("")) {
            List<Subject> subjects = Select.from(Subject.class).where(Condition.prop("subjectid").eq(currentSubject)).list();

            if (subjects.size() == 1) {
                //Get subject title
                subjectTitleString = subjects.get(0).getTitle();
            }
        }

        // Subtopics are matched on the id column. In Swahili the title comes from getSubtopiclocal
        // instead of getSubtopic.
        if (!currentTopic.equalsIgnoreCase(Utils.getName()) && !currentTopic.equalsIgnoreCase("")) {
            //Get the subtopic for the topicid
            List<Subtopic> subtopics = Select.from(Subtopic.class).where(Condition.prop("id").eq(currentTopic)).list();

            if (subtopics.size() == 1) {
                //Get topic title
                topicTitleString = Statistics.getLanguage().equalsIgnoreCase("SWA")?
                        subtopics.get(0).getSubtopiclocal(): subtopics.get(0).getSubtopic();
            }
        }

        subjectTitle.setTextSize(14);
        subjectTitle.setText(subjectTitleString);

        // Subject and topic are display-only: focus and clicks are disabled.
        subjectTitle.setFocusable(false);
        subjectTitle.setFocusableInTouchMode(false);
        subjectTitle.setClickable(false);

        topicTitle.setTextSize(14);
        topicTitle.setText(topicTitleString);

        topicTitle.setFocusable(false);
        topicTitle.setFocusableInTouchMode(false);
        topicTitle.setClickable(false);

        // The flag is stored under "gameId,subtopic,Highest_Difficulty_Reached". Without it the
        // spinner is disabled, so the level cannot be changed.
        boolean levelReached = Statistics.highestDifficultyLevelReached(gameId + "," + currentTopic + ",Highest_Difficulty_Reached");

        if (!levelReached) {//Disable the difficulty spinner
            difficultySpinner.setEnabled(false);
        }

        // The baseline is taken in the current label language, e.g. "Kati" when the stored
        // language is SWA.
        initialDifficultyValue = difficultySpinner.getSelectedItem().toString();


        Utils.log("Initial Difficulty Value: " + initialDifficultyValue);
    }

    private void setListenersOnSpinners() {
        // Switching language rebuilds the difficulty spinner in that language and keeps the same
        // level. It also translates initialDifficultyValue so that comparisons still pair labels
        // of the same language.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position i indexes language, the same array the adapter was built from, so i
                // maps straight to a code.
                String selectedItem = language[i];
                String currentDifficultLevel = difficultySpinner.getSelectedItem().toString();

                switch (selectedItem) {
                    case "SWA":

                        difficultyAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_dropdown_item, difficultySwahili);
                        difficultyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        difficultySpinner.setAdapter(difficultyAdapter);

                        // Example: with Medium chosen under ENG, switching to SWA selects position
                        // 1 (Kati) and turns the baseline "Medium" into "Kati", so no change is
                        // reported. A label that is not Easy or Medium lands on position 2.
                        if(currentDifficultLevel.equalsIgnoreCase("Easy"))
                            difficultySpinner.setSelection(0);
                        else if(currentDifficultLevel.equalsIgnoreCase("Medium"))
                            difficultySpinner.setSelection(1);
                        else
                            difficultySpinner.setSelection(2);

                        //update mInitial Difficulty string
                        if(initialDifficultyValue.equalsIgnoreCase("Easy"))
                            initialDifficultyValue = "Rahisi";
                        else if(initialDifficultyValue.equalsIgnoreCase("Medium"))
                            initialDifficultyValue = "Kati";
                        else
                            initialDifficultyValue = "Ngumu";

                        break;

                    case "ENG":
                        difficultyAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_dropdown_item, difficultyEnglish);
                        difficultyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        difficultySpinner.setAdapter(difficultyAdapter);

                        // This is the reverse mapping from Swahili labels back to English
                        // positions and baseline text, with anything other than Rahisi or Kati
                        // becoming Hard.
                        if(currentDifficultLevel.equalsIgnoreCase("Rahisi"))
                            difficultySpinner.setSelection(0);
                        else if(currentDifficultLevel.equalsIgnoreCase("Kati"))
                            difficultySpinner.setSelection(1);
                        else
                            difficultySpinner.setSelection(2);

                        //update mInitial Difficulty string
                        if(initialDifficultyValue.equalsIgnoreCase("Rahisi"))
                            initialDifficultyValue = "Easy";
                        else if(initialDifficultyValue.equalsIgnoreCase("Kati"))
                            initialDifficultyValue = "Medium";
                        else
                            initialDifficultyValue = "Hard";

                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        difficultySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The first selection event restores initialDifficultyIndex and reloads the
                // baseline label from the current adapter. Every later event leaves the user's
                // choice in place.
                if(!userClickedSpinner){
                    difficultySpinner.setSelection(initialDifficultyIndex);
                    initialDifficultyValue = difficultyAdapter.getItem(initialDifficultyIndex);
                    userClickedSpinner = true;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public void showGenderDialog() {
        GenderSelectionDialog genderSelectionDialog = new GenderSelectionDialog(EditProfileActivity.this);
        genderSelectionDialog.show(getFragmentManager(), "select");
    }

    /**
     * The gender word can be English or Swahili: boy or Mvulana reads the avatars_boy asset
     * folder, and girl or Msichana reads avatars_girl. Any other word leaves avatarDTOs as it was,
     * which is empty on the first show.
     */
    public void showAvatarDialog(String gendertype) {
        gender = gendertype;
        avatarDialog.show();
        Utils.log("gender: " + gender);
        if (gender.equalsIgnoreCase("boy") || gender.equalsIgnoreCase("Mvulana")) {
            try {
                // Clearing first means choosing the other gender replaces the list instead of
                // appending to it. Names are numbered from 1 in the order the asset listing
                // returns the files.
                avatarDTOs.clear();
                String[] files = context.getResources().getAssets().list("avatars_boy");
                List<String> allImages = Arrays.asList(files);
                Utils.log("gender: " + gender);
                int count = 1;
                for (String strFile : allImages) {
                    Utils.log("Image path: " + strFile);
                    AvatarDTO avatarDTO = new AvatarDTO();
                    avatarDTO.setImageView(loadImageViewFromAssets(context, "avatars_boy" + "/" + strFile));
                    avatarDTO.setName(count + "");
                    avatarDTO.setUrl("file:///android_asset/avatars_boy/" + strFile);
                    avatarDTOs.add(avatarDTO);
                    count = count + 1;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (gender.equalsIgnoreCase("girl") ||gender.equalsIgnoreCase("Msichana")) {
            try {
                avatarDTOs.clear();
                Utils.log("gender: " + gender);
                String[] files = context.getResources().getAssets().list("avatars_girl");
                List<String> allImages = Arrays.asList(files);
                int count = 1;
                for (String strFile : allImages) {
                    Utils.log("Image path: " + strFile);
                    AvatarDTO avatarDTO = new AvatarDTO();
                    avatarDTO.setImageView(loadImageViewFromAssets(context, "avatars_girl" + "/" + strFile));
                    avatarDTO.setName(count + "");
                    avatarDTO.setUrl("file:///android_asset/avatars_girl/" + strFile);
                    avatarDTOs.add(avatarDTO);
                    count = count + 1;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A new adapter is set on each show, in single-choice mode. Failures are only printed, and
        // the dialog stays open.
        try {
            avatarGridView = (GridView) avatarDialog.findViewById(R.id.avatargridview);
            avatarGridView.setAdapter(new AvatarAdapter(context, avatarDTOs));
            avatarGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

            avatarGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The old highlight is cleared only when the stored index is still within the
                    // current list.
                    if (previousSelectedView[0] > -1 && previousSelectedView[0] <= avatarDTOs.size() - 1) {
                        // child indexes are relative to the first visible item; a cell scrolled off screen is null
                        View previous = parent.getChildAt(previousSelectedView[0] - parent.getFirstVisiblePosition());
                        if (previous != null)
                            previous.setBackgroundColor(Color.rgb(255,255,255));//set default
                    }

                    // Records the chosen position and highlights its cell in gold.
                    previousSelectedView[0] = position;
                    view.setBackgroundColor(Color.rgb(238,193,68));//#eec144
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener is replaced on each show. With no choice (-1) it shows a toast in the
        // stored language and keeps the dialog open.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (previousSelectedView[0] == -1) {
                    String selectMsg;
                    if (Statistics.getLanguage().equalsIgnoreCase("ENG"))
                         selectMsg = "Select a picture to proceed";
                    else
                         selectMsg = "Chagua picha moja";

                    showErrorToast(selectMsg);
                    return;
                }

                // The chosen avatar is previewed at once but not sent. Sending waits for the
                // update button or the save dialog, which read the flag set below. The camera flag
                // is cleared because this choice replaces any camera image.
                AvatarDTO avatarDTO = avatarDTOs.get(previousSelectedView[0]);
                Picasso.with(context)
                        .load(avatarDTO.getUrl())
                        .error(R.drawable.avatarpng)
                        .transform(new RoundedCornersTransform())
                        .into(avatarView);
                isImageChangedWithAvatar = true;
                isImageChangedWithCamera = false;

                avatarDialog.dismiss();

            }
        });
    }

    /**
     * Stores the avatar URL for postProfileResult and starts the capped-age update request.
     */
    private void submitProfileAttachment(String data) {
        attachmentUrl = data;
        updateProfileWithAvatar();
    }

    /**
     * Called from the update callbacks with a response whose status is already ok; it checks again
     * and handles null. On ok it saves the profile, then copies id, age, ageId, language, avatar
     * and name into Statistics. save() runs first because the id written to Statistics comes from
     * the saved row.
     */
    private void postProfileResult(JSONObject jsonObject) {
        messageDialog = new ProgressDialog(this);
        String msg;
        String profileUpdate;
        if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
            msg = "Tafadhali subiri ...";
        } else {
            msg = "Please wait ...";
        }
        messageDialog.setTitle(msg);
        messageDialog.setCancelable(false);
        messageDialog.show();
        try {
            if (jsonObject != null) {
                String status = jsonObject.optString("status");
                if (status.equalsIgnoreCase("ok")) {
                    // optLong returns 0 when the response has no ageId, and that 0 is stored.
                    long ageId = jsonObject.optLong("ageId");
                    profile.setAgeId(ageId);
                    if (attachmentUrl != "") {
                        profile.setAvatar(attachmentUrl);
                    }
                    profile.save();
                    Statistics.saveProfile(profile.getId() + "");
                    Statistics.saveAge(profile.getAge() + "");
                    Statistics.saveAgeId(profile.getAgeId());
                    Statistics.saveLanguage(profile.getLanguage());
                    Statistics.saveAvatar(profile.getAvatar());
                    Statistics.saveName(profile.getName());

                     // Language is read after saveLanguage above, so the message follows the
                     // language just saved. showErrorToast is a plain short Toast, used here for
                     // the success message too.
                     if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
                        profileUpdate = "Your Profile has been updated!";
                    } else {
                        profileUpdate = "Wasifu wako umehifadhiwa";
                    }
                    showErrorToast(profileUpdate);
                } else {
                    String profileError;
                    if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
                        profileError = "Can't save Profile now. Try again later";
                    } else {
                        profileError = "Imeshindikana kuhifadhi wasifu. Tafadhali jaribu tena";
                    }
                    showErrorToast(profileError);
                    // On a non-ok status the server's error field is only logged.
                    Utils.log("Exception: " + jsonObject.optString("error"));
                }
            } else {
                String profileCheckNull;
                if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
                    profileCheckNull = "Can't save Profile now. Try again later";
                } else {
                    profileCheckNull = "Imeshindikana kuhifadhi wasifu. Tafadhali jaribu tena";
                }
                showErrorToast(profileCheckNull);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Every exception is caught above, so the progress dialog is always dismissed.
        messageDialog.dismiss();

        // Only a save that started from the cancel button leaves the screen afterwards; a save
        // from the back key or the update button stays here.
        if(cancelBtnClicked)
            returnToCallerActivity();
    }

    public void updateProfileWithAvatar() {
        Utils.log("updateProfileWithAvatar");
        AQuery aq = new AQuery(this);

        mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(true);
        mDialog.setMessage("Please wait....");
        mDialog.show();
        // Ages above 14 are sent as 14, e.g. 16 becomes 14 and 9 stays 9. The uncapped text is
        // still kept as the age baseline.
        int cappedAge = Integer.parseInt(ageTxt.getText().toString());

        if (cappedAge >14){
            cappedAge = 14 ;
        }

        Utils.log("Selected item: " + languageSpinner.getSelectedItem());
        // Refreshing the baselines before the request means a later cancel sees no name or age
        // change, even if the request fails.
        username = usernameTxt.getText().toString();
        age = ageTxt.getText().toString();
        profile.setName(usernameTxt.getText().toString());
        profile.setAge(cappedAge);
        spinnerValue = String.valueOf(languageSpinner.getSelectedItem());
        profile.setLanguage(spinnerValue);
        // A changed difficulty is stored locally before the request, whatever the server answers.
        checkAndUpdateDifficultyLevel();

        String userId = Statistics.getProfile();
        Utils.log("UserID " + userId);

        try {
            // The same fields go out twice: as a JSON string in the "params" form field and in the
            // query string. Only the name is URL-encoded (UTF-8); id, age and language are
            // appended as they are.
            JSONObject details = new JSONObject();
            details.put("userid", userId);
            details.put("newname", profile.getName());
            details.put("age", profile.getAge());
            details.put("language", profile.getLanguage());

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("params", details.toString());
            String paramString = "&userid=" + userId +
                    "&newname=" + URLEncoder.encode(profile.getName(), "UTF-8") +
                    "&age=" + profile.getAge() +
                    "&language=" + profile.getLanguage();
            // AQuery runs the callback when the response arrives. It dismisses the progress
            // dialog, passes only an ok status on to postProfileResult, and shows a failure toast
            // for a wrong status or a null body.
            aq.ajax("https://quizapp.example/quiz/?json=quiz/update_profile" + paramString, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    Utils.log("URL " + url);
                    mDialog.dismiss();
                    if (json != null) {
                        String status1 = json.optString("status");
                        if (status1.equalsIgnoreCase("ok")) {
                            Utils.log("About to pass value EditProfile2");
                            Utils.log(json.toString());
                            postProfileResult(json);
                        } else {
                            String profileWrong;
                            if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
                                profileWrong = "Cannot save Profile now. Try again later";
                            } else {
                                profileWrong = "Imeshindikana kuhifadhi wasifu. Tafadhali jaribu tena";
                            }
                            showErrorToast(profileWrong);
                            Utils.log("EditProfile2: Returned JSON is wrong!");
                        }
                    } else {
                        String profileNull;
                        if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
                            profileNull = "Cannot save Profile now. Try again later";
                        } else {
                            profileNull = "Imeshindikana kuhifadhi wasifu. Tafadhali jaribu tena";
                        }
                        showErrorToast(profileNull);
                        Utils.log("EditProfile2: Returned JSON is null!");
                    }

                }
            });

            // With an avatar URL pending, the picture request is sent as well. The two requests
            // run independently, so their callbacks may arrive in either order.
            if (attachmentUrl != "") {
                submitProfileAttachment(userId, attachmentUrl);
            }
        } catch (Exception ex) {
            // JSON or encoding errors end here: the progress dialog is closed and a failure toast
            // is shown.
            mDialog.dismiss();
            String dataMsg;
            if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
                dataMsg = "Cannot save Profile now. Try again later";
            } else {
                dataMsg = "Imeshindikana kuhifadhi wasifu. Tafadhali jaribu tena";
            }
            showErrorToast(dataMsg);
            Utils.log("Error posting Profile: " + ex.getMessage());
        }

    }

    /**
     * Does nothing when the game section is hidden or the spinner still shows the baseline.
     * Otherwise it stores the chosen level as English words under "gameId,subtopic,Difficulty",
     * the same key fillSubtopicAndSubtopicLevel reads.
     */
    private void checkAndUpdateDifficultyLevel() {

        if(!gameStatsLoaded)
            return;

        String currentDifficulty = difficultySpinner.getSelectedItem().toString();

        if(currentDifficulty.equalsIgnoreCase(initialDifficultyValue))
            return;

        String currentGameId = Statistics.getCurrentGameId();
        String subtopicId = Statistics.getSubtopic();
        String difficultyKey = currentGameId + "," + subtopicId + ",Difficulty";


        if(Statistics.getLanguage().equalsIgnoreCase("SWA")){

            // Swahili labels map back to the stored English names: Rahisi becomes Easy, Kati
            // becomes Medium, anything else becomes Hard.
            if(currentDifficulty.equalsIgnoreCase("Rahisi"))//Easy
                Statistics.setSubtopicDifficulty(difficultyKey, "Easy");

            else if(currentDifficulty.equalsIgnoreCase("Kati"))//MEDIUM
                Statistics.setSubtopicDifficulty(difficultyKey, "Medium");

            else//HARD
                Statistics.setSubtopicDifficulty(difficultyKey, "Hard");

        } else {
            // English labels are already the stored form, so they are written as they are.
            Statistics.setSubtopicDifficulty(difficultyKey, currentDifficulty);
        }


        //Update the intial string
        initialDifficultyValue = currentDifficulty;

    }


    /**
     * Opens the asset, decodes it as a drawable with the source treated as high density (240 dpi),
     * and scales it to the screen's density; a 480 dpi screen doubles it. Any failure returns
     * null. The stream is closed in finally, and errors from close are ignored.
     */
    public Drawable loadImageViewFromAssets(Context ctx, String path) {
        InputStream stream = null;
        try {
            stream = ctx.getAssets().open(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = DisplayMetrics.DENSITY_HIGH;
            return Drawable.createFromResourceStream(getResources(), null, stream, path, options);
        } catch (Exception e) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Asks for confirmation first: Yes runs deleteAccount and No just closes the dialog. The
     * dialog text follows the spinner's current language, not the stored one.
     */
    public void deleteProfile(View view) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteAccount();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
        String yesText = "Yes";
        String noText = "No";
        SpannableString ss = new SpannableString("Continue Deleting?");
        // CustomTypefaceSpan applies the gotham font across the whole message.
        ss.setSpan(new CustomTypefaceSpan("", gotham), 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (String.valueOf(languageSpinner.getSelectedItem()).equalsIgnoreCase("SWA")) {
            ss = new SpannableString("Endelea Kufuta?");
            ss.setSpan(new CustomTypefaceSpan("", gotham), 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            yesText = "Ndio";
            noText = "Hapana";
        }

        builder.setMessage(ss).setPositiveButton(yesText, dialogClickListener)
                .setNegativeButton(noText, dialogClickListener).show();
    }

    private void showErrorToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the server to delete the account by user id. Only an ok status goes on to clear scores
     * and the local profile; a null body or any other status shows a failure toast.
     */
    public void deleteAccount() {
        Utils.log("deleteAccount");
        AQuery aq = new AQuery(this);
        mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(true);
        mDialog.setMessage("Please wait....");
        mDialog.show();
        String userId = Statistics.getProfile();
        Utils.log("UserID " + userId);
        try {
            JSONObject details = new JSONObject();
            details.put("userid", userId);
            String paramString = "&userid=" + userId;

            aq.ajax("https://quizapp.example/quiz/?json=quiz/delete_profile" + paramString, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    Utils.log("URL" + url);
                    mDialog.dismiss();
                    if (json != null && json.optString("status").equalsIgnoreCase("ok")) {
                        // removeAssociatedScore only sends its request and returns, so
                        // removeCachedProfile leaves the screen without waiting for the score
                        // reply.
                        removeAssociatedScore();
                        removeCachedProfile();
                    } else {
                        showErrorToast(Statistics.getLanguage().equalsIgnoreCase("ENG") ? "Cannot delete profile now. Try again later"
                                : "Imeshindikana kufuta wasifu, Jaribu tena baadae");
                    }
                }
            });
        } catch (Exception ex) {
            String accountMsg;
            if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
                accountMsg = "Cannot delete profile now. Try again later";
            } else {
                accountMsg = "Imeshindikana kufuta wasifu, Jaribu tena baadae";
            }
            showErrorToast(accountMsg);
            Utils.log("Error deleting profile: " + ex.getMessage());
        }
    }

    /**
     * Does nothing without a network connection. Otherwise it records a score of "0" for the user,
     * and the reply is only logged.
     */
    private void removeAssociatedScore() {
        if (!Constants.haveNetworkConnection(EditProfileActivity.this))
            return;

        AQuery aq = new AQuery(this);
        try {
            JSONObject details = new JSONObject();
            details.put("score", "0");
            details.put("user", Statistics.getProfile());

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("params", details.toString());

            aq.ajax("https://quizapp.example/quiz/?json=quiz/record_scores", params, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    if (json != null) {
                        String status1 = json.optString("status");
                        if (status1.equalsIgnoreCase("ok")) {
                            Utils.log("Score removed successfully");
                        } else {
                            Utils.log("Cannot remove scores now. Server Error");
                        }
                    } else {
                        Utils.log("Cannot remove scores now. No Data From Server");
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the local Profile row, then opens the profiles list with the current task cleared.
     */
    public void removeCachedProfile() {
        Profile.delete(profile);
        Intent i = new Intent(EditProfileActivity.this, ProfilesActivity.class);
        //Clear the back stack so the profiles screen starts fresh
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        EditProfileActivity.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        startActivity(i);

    }

    /**
     * Same request as updateProfileWithAvatar but without the progress dialog or the age cap: the
     * age text is parsed and sent as entered. Only an ok reply reaches postProfileResult.
     */
    public void updateProfile() {

        AQuery aq = new AQuery(this);

        Utils.log("Selected item: " + languageSpinner.getSelectedItem());
        // Baselines are refreshed before sending, as in the avatar path.
        username = usernameTxt.getText().toString();
        profile.setName(username);
        age = ageTxt.getText().toString();
        profile.setAge(Integer.parseInt(age));
        spinnerValue = String.valueOf(languageSpinner.getSelectedItem());
        profile.setLanguage(spinnerValue);
        checkAndUpdateDifficultyLevel();

        String userId = Statistics.getProfile();
        Utils.log("UserID " + userId);
        try {
            JSONObject details = new JSONObject();
            details.put("userid", userId);
            details.put("newname", profile.getName());
            details.put("age", profile.getAge());
            details.put("language", profile.getLanguage());

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("params", details.toString());

            String paramString = "&userid=" + userId +
                    "&newname=" + URLEncoder.encode(profile.getName(), "UTF-8") +
                    "&age=" + profile.getAge() +
                    "&language=" + profile.getLanguage();
            aq.ajax("https://quizapp.example/quiz/?json=quiz/update_profile" + paramString, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    Utils.log("URL" + url);
                    if (json != null) {
                        String status1 = json.optString("status");
                        if (status1.equalsIgnoreCase("ok")) {
                            Utils.log("About to pass value EditProfile1");
                            Utils.log(json.toString());
                            postProfileResult(json);
                        } else {
                            String profileWrong;
                            if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
                                profileWrong = "Can't save Profile now. Try again later";
                            } else {
                                profileWrong = "Imeshindikana kuhifadhi wasifu. Tafadhali jaribu tena";
                            }
                            showErrorToast(profileWrong);
                            Utils.log("EditProfile1: Returned JSON is wrong!");
                        }
                    } else {
                        String profileNull;
                        if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
                            profileNull = "Can't save Profile now. Try again later";
                        } else {
                            profileNull = "Imeshindikana kuhifadhi wasifu. Tafadhali jaribu tena";
                        }
                        showErrorToast(profileNull);
                        Utils.log("EditProfile1: Returned JSON is null!");
                    }

                }
            });

            if (attachmentUrl != "") {
                submitProfileAttachment(userId, attachmentUrl);
            }
        } catch (Exception ex) {

            String toastError;
            if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
                toastError = "Can't save Profile now. Try again later";
            } else {
                toastError = "Imeshindikana kuhifadhi wasifu. Tafadhali jaribu tena";
            }
            showErrorToast(toastError);
            Utils.log("Error posting Profile: " + ex.getMessage());
        }

    }

    /**
     * Saves the avatar into Statistics straight away, before the server answers. The URL is
     * appended unencoded to the query and also sent inside the JSON params.
     */
    private void submitProfileAttachment(String userId, final String data) {
        Utils.log("submitProfileAttachment");
        AQuery aq = new AQuery(this);
        try {
            JSONObject details = new JSONObject();
            details.put("userid", userId);
            details.put("avatar", data);
            Statistics.saveAvatar(data);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("params", details.toString());
            aq.ajax("https://quizapp.example/quiz/?json=quiz/update_profile_pic" + "&userid=" + userId + "&avatar=" + data, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    Utils.log("URL: " + url);

                    try {
                        // A null body makes this throw inside the try, and the exception is only
                        // printed.
                        final String status1 = json.getString("status");


                        if (status1.equalsIgnoreCase("ok")) {
                            // On ok the profile is reloaded by its stored id and saved with the
                            // new avatar. This local variable is separate from the profile field.
                            Profile profile = Profile.findById(Profile.class, Long.parseLong(Statistics.getProfile()));
                            profile.setAvatar(data);
                            profile.save();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            });

        } catch (Exception ex) {
            Utils.log("Error posting Profile: " + ex.getMessage());
        }
    }

    /**
     * Marks that the player wants to leave, so a save confirmed in the dialog returns to the
     * caller once it finishes.
     */
    public void onCancel(View view) {
        cancelBtnClicked = true;
        checkForInputDataChanges();
    }

    /**
     * Compares name and age with their baselines ignoring case, so renaming "ana" to "Ana" counts
     * as unchanged. Difficulty is compared only when the game section is loaded. A pending avatar
     * or a language different from the last saved one also asks to save; with no change it returns
     * at once.
     */
    private void checkForInputDataChanges() {
        String newUsername = usernameTxt.getText().toString();
        String newAge = ageTxt.getText().toString();

        boolean usernameChanged = !newUsername.equalsIgnoreCase(username);
        boolean ageChanged = !newAge.equalsIgnoreCase(age);

        boolean difficultyLevelChanged = false;

        if (gameStatsLoaded) {
            String currentDifficulty = difficultySpinner.getSelectedItem().toString();
            difficultyLevelChanged = !currentDifficulty.equalsIgnoreCase(initialDifficultyValue);
        }

        if (usernameChanged || ageChanged || difficultyLevelChanged) {
            setUpNotifyDialog();
        } else {


            String newSpinnerValue = String.valueOf(languageSpinner.getSelectedItem());
            boolean spinnerChanged = !spinnerValue.equalsIgnoreCase(newSpinnerValue);
            if (isImageChangedWithAvatar || isImageChangedWithCamera || spinnerChanged) {

                setUpNotifyDialog();

            } else {
                returnToCallerActivity();
            }
        }
    }

    /**
     * Resets the current game's session (failed-question mode, failed list, score and session
     * index) so play restarts after a language change. It is skipped when the game id equals
     * Utils.getEmail(); any other id must parse as a long.
     */
    private void updateGameOnLanguageChange() {
        String gameId = Statistics.getCurrentGameId();


        if(!gameId.equalsIgnoreCase(Utils.getEmail())){

            Game game = Game.findById(Game.class, Long.parseLong(gameId));

            game.failedquestionsession = false;
            game.currentfailedquestions = "";
            game.currentscore = 0;
            game.sessionquestionindex = 0;
            game.save();
        }
    }

    /**
     * Yes resets the game session if the language differs from the one at open, then saves through
     * the avatar path or the plain path. No discards the edits and returns to the caller. The
     * dialog text follows the spinner's language.
     */
    private void setUpNotifyDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The session is reset only when a language change is saved.
                        if (!initialSpinnerValue.equalsIgnoreCase(String.valueOf(languageSpinner.getSelectedItem()))) {
                            updateGameOnLanguageChange();
                        }
                        if (isImageChangedWithAvatar) {
                            submitProfileAttachment(avatarDTOs.get(previousSelectedView[0]).getUrl());
                        } else {
                            updateProfile();

                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        returnToCallerActivity();
                        break;
                }
            }
        };
        String yesText = "Yes";
        String noText = "No";
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
        SpannableString ss = new SpannableString("You changed your Profile\nWant to save changes?");
        ss.setSpan(new CustomTypefaceSpan("", gotham), 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (String.valueOf(languageSpinner.getSelectedItem()).equalsIgnoreCase("SWA")) {
            ss = new SpannableString("Umehariri wasifu wako\nUnataka kutunza mabadilisho yako?");
            ss.setSpan(new CustomTypefaceSpan("", gotham), 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            yesText = "Ndio";
            noText = "Hapana";
        }

        builder.setMessage(ss).setPositiveButton(yesText, dialogClickListener)
                .setNegativeButton(noText, dialogClickListener).show();
    }

    /**
     * super is not called; leaving happens only through returnToCallerActivity, after the change
     * check.
     */
    @Override
    public void onBackPressed() {
        checkForInputDataChanges();
    }

    /**
     * Maps RETURN_CLASS to the screen to open; an unmatched name goes to ProfilesActivity.
     * GameActivity also gets the saved game state, and CongratulationsActivity gets VISITED set to
     * true.
     */
    private void returnToCallerActivity() {

        String prevClassName = getIntent().getStringExtra("RETURN_CLASS");
        Intent i;

        //Get the caller for this activity
        if(prevClassName.equalsIgnoreCase("GameActivity")){

             i = fillIntentWithExtras(new Intent(this, GameActivity.class));

        } else if(prevClassName.equalsIgnoreCase("AdventureHomeActivity")) {
            i = new Intent(this, AdventureHomeActivity.class);

        } else if(prevClassName.equalsIgnoreCase("SubjectsActivity")) {
            i = new Intent(this, SubjectsActivity.class);
        }else if(prevClassName.equalsIgnoreCase("AdventureStageActivity")) {
            i = new Intent(this, AdventureStageActivity.class);
        }else if(prevClassName.equalsIgnoreCase("CongratulationsActivity")) {
            i = new Intent(this, CongratulationsActivity.class);
            i.putExtra("VISITED",  true);
        }
        else{

            i = new Intent(this, ProfilesActivity.class);
        }

        //Just go back
        i.putExtra("fragment", true);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        EditProfileActivity.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        startActivity(i);
        finish();
    }



    /**
     * Copies the current game's resume state into the intent. currenttopic must parse as a long.
     * The optional extras are added only when they carry information: a session index above 0, a
     * score above 0, a failed-question session, and a non-empty failed list.
     */
    private Intent fillIntentWithExtras(Intent i) {

        String gameId = Statistics.getCurrentGameId();

        Game game = Game.findById(Game.class, Long.parseLong(gameId));

        i.putExtra("subtopic", Long.parseLong(game.currenttopic));
        i.putExtra("levelIndex", game.currentlevel);
        i.putExtra("questionIndex", game.lastquestionindex);
        i.putExtra("score", game.currentscore);
        i.putExtra("rewardsIndex", game.rewardsIndex);
        i.putExtra("newGameActivity", true);


        Utils.log("lastquestionindex :" + game.lastquestionindex);


        if(game.sessionquestionindex > 0){
            i.putExtra("lastQuestionIndex", game.sessionquestionindex);
            Utils.log("sessionquestionindex :" + game.sessionquestionindex);
        }


        if(game.currentscore > 0){
            i.putExtra("lastscore", game.currentscore);
            Utils.log("currentscore :" + game.currentscore);
        }

        if(game.failedquestionsession){
            i.putExtra("failedquestionsession", game.failedquestionsession);
            Utils.log("failedquestionsession :" + game.failedquestionsession);
        }

        if(game.currentfailedquestions != null && !game.currentfailedquestions.isEmpty()){

            List<String> questionName= new ArrayList<>();
            // Splits on commas and removes every space, e.g. "3, 7 ,1 2" becomes ["3","7","12"]. A
            // value without a comma is passed as a single entry, spaces included.
            if(game.currentfailedquestions.contains(",")) {

                String[] failedquestions = game.currentfailedquestions.split("\\s*,\\s*");
                for (String question : failedquestions) {
                    question = question.replace(" ", "");
                    questionName.add(question);
                }
            } else {
                questionName.add(game.currentfailedquestions);
            }

            i.putStringArrayListExtra("failedQuestionIndices", new ArrayList<>(questionName));
        }



        return i;
    }

}
