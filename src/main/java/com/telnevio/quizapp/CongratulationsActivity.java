/*
 * Plays a celebration for the current game and profile, then sends the player to a reward code, a
 * new adventure, or back to the profiles screen. onCreate inflates the layout into the base
 * activity's frame and builds the particle systems and music. It then hands off to
 * setAnimationsAndListeners, which reads the stored game and chooses between an instant reveal and
 * a timed intro chain, run on one shared Handler. The single main button is rebound several times,
 * to open the rewards dialog, to finish, or to continue an adventure, depending on saved flags and
 * dialog choices. An optional download offer starts AdventureService and a background thread that
 * polls shared counters in Constants to drive a progress dialog, while the lifecycle methods
 * release the looping music on pause, recreate it on resume, and on destroy drop pending
 * callbacks, dialogs and particles.
 */
package com.telnevio.quizapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.plattysoft.leonids.ParticleSystem;
import com.squareup.picasso.Picasso;
import com.telnevio.quizapp.adapters.RoundedCornersTransform;
import com.telnevio.quizapp.drawers.BaseActivity;
import com.telnevio.quizapp.gamewizard.AdventureStageActivity;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.Profile;
import com.telnevio.quizapp.services.AdventureService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CongratulationsActivity extends BaseActivity {

    /**
     * Set by the first back press and cleared by a delayed runnable 8000 ms later; a second press
     * while it is true leaves for the profiles screen.
     */
    private boolean backButtonPressed;
    private Typeface typeFace;
    private TextView youCompleted;
    private Button button;
    private String imageName;
    private ImageView goldStar;
    private ImageView bronzeStar;
    private ImageView silverStar;
    private ImageView profileImage;
    /**
     * Looping intro music; onPause releases it and sets it to null, and onResume creates and
     * starts a new one only when it is null.
     */
    private MediaPlayer player;
    private Animation rotClock;
    private Animation rotAntiClock;
    private Animation zoomin;
    private Animation zoomout;
    private ImageButton menuItem;
    /**
     * One main-thread Handler carries every delayed step here (intro chain, download offer,
     * back-press reset), so onDestroy can drop them all with one call.
     */
    private Handler handler;
    /**
     * Star emitters are built in initializeParticles; the balloon systems below may also be
     * rebuilt lazily in beginAnimations if they are null.
     */
    private ParticleSystem bronzeParticles;
    private ParticleSystem silverParticles;
    private ParticleSystem goldParticles;
    private ParticleSystem ballonsLeft;
    private ParticleSystem ballonsRight;
    private ParticleSystem ballonsMiddle;
    /**
     * Built only when the player has not yet started a new adventure for this game, so it stays
     * null otherwise and every use checks for null.
     */
    private Dialog rewardsDialog;
    /**
     * Offer to download new adventure assets, built only when
     * Constants.newAdventureAssetsAvailable is set at creation.
     */
    private Dialog downloadNewAssets;
    /**
     * True when more adventure asset sets are stored than the game has recorded; it is computed in
     * setAnimationsAndListeners and read by setButtonFeatures, so it must be set before that call.
     */
    private boolean startNewAdventure;
    private ImageView congratsView;
    private ImageView balloonsView;
    private Dialog  continuationDialog;
    private Dialog  downloadDialog;
    /**
     * Assigned in buildDownloadDialog and then written from the polling thread in
     * loadUpProgressBar.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate must run first because the base activity supplies the content_frame that
        // this screen's layout is inflated into.
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout)findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_congratulations_page, contentFrameLayout);

        typeFace = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");
        handler = new Handler();

        // The player is created here but not started; playback begins in
        // sprinkleParticlesAndStartPlayer, since onResume only starts a player it created itself.
        player = MediaPlayer.create(CongratulationsActivity.this, R.raw.intro);
        player.setLooping(true);

        // Particles and the player must exist before setAnimationsAndListeners, which may call
        // sprinkleParticlesAndStartPlayer straight away.
        initializeParticles();

        // The stored profile id is parsed as a long to load the Profile record, whose avatar path
        // Picasso loads further down.
        String profileId = Statistics.getProfile();
        Profile profile = Profile.findById(Profile.class, Long.parseLong(profileId));
        imageName = profile.getAvatar();

        goldStar = (ImageView) findViewById(R.id.goldStar);
        bronzeStar = (ImageView) findViewById(R.id.bronzeStar);
        silverStar = (ImageView) findViewById(R.id.silverStar);
        profileImage = (ImageView) findViewById(R.id.profileImage);
        button = (Button) findViewById(R.id.nextStepsButton);
        congratsView = (ImageView) findViewById(R.id.congratulationView);
        balloonsView = (ImageView) findViewById(R.id.balloonsView);

        menuItem = (ImageButton) findViewById(R.id.menuItem);
        // Stops the three star emitters before opening the drawer menu so they do not keep falling
        // over it.
        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bronzeParticles!=null){
                    bronzeParticles.cancel();
                }
                if(goldParticles!=null){
                    goldParticles.cancel();
                }
                if(silverParticles!=null){
                    silverParticles.cancel();
                }
                onClickMenu();
            }
        });

        youCompleted = (TextView) findViewById(R.id.youFinishedText);

        // The heading keeps its layout text unless the language is SWA; setAnimationsAndListeners
        // may later replace it with the new-adventure message.
        if(Statistics.getLanguage().equalsIgnoreCase("SWA"))
            youCompleted.setText("Umemaliza mchezo!");

        youCompleted.setTypeface(typeFace);

        // If the avatar cannot be loaded, Picasso shows the bundled avatarpng instead; the image
        // is fitted to the view and given rounded corners.
        Picasso.with(this).load(imageName).error(R.drawable.avatarpng).fit().transform(new RoundedCornersTransform()).into(profileImage);

        // Runs after every view lookup because it wires listeners on the stars and sets visibility
        // on the other views.
        setAnimationsAndListeners();

        // Runs last, so its delayed dialog is queued on the same handler after the intro steps.
        setUpDialogForDownloadingNewAssets();
    }

    /**
     * Loads the four animations, wires star taps, then reads the stored game to decide the
     * button's role, whether the intro plays, and the heading text. The order matters:
     * startNewAdventure is set before setButtonFeatures reads it, and the rewards dialog is built
     * before the button that opens it.
     */
    private void setAnimationsAndListeners(){

        // Both zoom animations run for 2000 ms; zoomin is reused for all three stars in
        // displayOtherViews.
        zoomin = AnimationUtils.loadAnimation(this,R.anim.congratszoomin);
        zoomin.setDuration(2000);
        zoomin.setInterpolator(new DecelerateInterpolator());

        rotAntiClock = AnimationUtils.loadAnimation(this,R.anim.anti_clockwise_rotation);
        rotAntiClock.setInterpolator(new AccelerateInterpolator());

        zoomout = AnimationUtils.loadAnimation(this,R.anim.congratszoomout);
        zoomout.setDuration(2000);
        zoomout.setInterpolator(new AccelerateInterpolator());

        rotClock = AnimationUtils.loadAnimation(this,R.anim.clockwise_rotation);
        rotClock.setInterpolator(new DecelerateInterpolator());

        // clearAnimation before startAnimation lets a repeated tap restart the spin from the
        // beginning even mid-rotation; bronze and silver share the same anti-clockwise animation
        // object.
        goldStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goldStar.clearAnimation();
                goldStar.startAnimation(rotClock);
            }
        });

        bronzeStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bronzeStar.clearAnimation();
                bronzeStar.startAnimation(rotAntiClock);
            }
        });

        silverStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                silverStar.clearAnimation();
                silverStar.startAnimation(rotAntiClock);
            }
        });

        String gameId = Statistics.getCurrentGameId();

        // Long.parseLong turns the stored game id into the record key; gamestatus and
        // currentNumberOfAdventures decide the flow below.
        Game game = Game.findById(Game.class, Long.parseLong(gameId));
        String status = game.gamestatus;
        int currentAdventure = game.currentNumberOfAdventures;

        // Example: with 3 adventure asset sets stored and currentNumberOfAdventures 2 the flag
        // becomes true; with 0 stored, or 2 and 2, it stays false. updateGame copies the stored
        // count into the game, so after continuing the flag is false again.
        startNewAdventure = false;
        if(Statistics.getCurrentNumberOfAdventureAssets() !=0){
            if(Statistics.getCurrentNumberOfAdventureAssets() > currentAdventure){
                startNewAdventure = true;
            }
        }
        //Check if new adventure started
        String key = Statistics.getCurrentGameId()+"_NEW_ADVENTURE_STARTED";
        // The per-game flag is written by the continue button set up in
        // showAdventureContinuationDialog; once it is set, the rewards dialog is never built again
        // for this game.
        boolean newAdventureStarted = Statistics.hasPlayerStartedNewAdventure(key);

        // true gives the finish or continue button, and may open the continuation dialog at once;
        // false builds the rewards dialog and makes the button open it.
        if(newAdventureStarted){
            setButtonFeatures(true);
        } else {
            setUpRewardsDialog();
            setButtonFeatures(false);
        }

        // A finished game or a VISITED extra skips the intro: the views show at once and only the
        // star shower and music start.
        if(status.equalsIgnoreCase("FINISHED") || getIntent().hasExtra("VISITED")) {
            if(getIntent().hasExtra("VISITED")){
                // Removing the extra means later reads of this intent in the activity no longer
                // see it, so it applies once.
                getIntent().removeExtra("VISITED");
            }

            button.setVisibility(View.VISIBLE);
            menuItem.setVisibility(View.VISIBLE);
            youCompleted.setVisibility(View.VISIBLE);
            sprinkleParticlesAndStartPlayer();
        } else {
            youCompleted.setVisibility(View.INVISIBLE);
            menuItem.setVisibility(View.INVISIBLE);
            button.setVisibility(View.INVISIBLE);
            goldStar.setVisibility(View.INVISIBLE);
            bronzeStar.setVisibility(View.INVISIBLE);
            silverStar.setVisibility(View.INVISIBLE);
            profileImage.setVisibility(View.INVISIBLE);
            congratsView.setVisibility(View.INVISIBLE);
            balloonsView.setVisibility(View.INVISIBLE);
            beginAnimations();
        }

        // Runs after the visibility choice, so this text replaces both the layout heading and the
        // SWA completion text.
        if(startNewAdventure){
            if(Statistics.getLanguage().equalsIgnoreCase("SWA")) {
                if (youCompleted != null){
                    youCompleted.setText("Kuna kisa kipya!");

                }
            } else {
                if (youCompleted != null){
                    youCompleted.setText("A new Adventure is available!");
                }
            }
        }
    }

    /**
     * Asks whether to play a newly available adventure, reusing the download dialog layout; back
     * and outside touches cannot close it, so one of the two buttons must be pressed. Either
     * choice only rebinds the main button, and nothing starts until that button is pressed.
     */
    private void showAdventureContinuationDialog(){
        continuationDialog = new Dialog(CongratulationsActivity.this, R.style.DialogTheme);
        continuationDialog.setContentView(R.layout.dialog_download_new_assets);
        continuationDialog.setCancelable(false);
        continuationDialog.setCanceledOnTouchOutside(false);

        TextView heading = (TextView) continuationDialog.findViewById(R.id.heading);
        TextView text1 = (TextView) continuationDialog.findViewById(R.id.text1);
        TextView text2 = (TextView) continuationDialog.findViewById(R.id.text2);
        final Button accept = (Button) continuationDialog.findViewById(R.id.accept);
        Button cancel = (Button) continuationDialog.findViewById(R.id.cancel);

        if(Statistics.getLanguage().equalsIgnoreCase("SWA")) {
            heading.setText("--- Taarifa ---");
            text1.setText("Kuna kisa kipya!");
            text2.setText("Je, unataka kucheza?");
            accept.setText("Ndio");
            cancel.setText("Hapana");
        } else {
            heading.setText("--- Update ---");
            text1.setText("A new adventure is available!");
            text2.setText("Do you want to play?");
            accept.setText("Yes");
            cancel.setText("No");
        }

        // Declining turns the main button into a finish button that cancels the star emitters and
        // restarts the task at the profiles screen.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Statistics.getLanguage().equalsIgnoreCase("SWA"))
                    button.setText("Umemaliza");
                else
                    button.setText("Done");

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(bronzeParticles!=null){
                            bronzeParticles.cancel();
                        }
                        if(silverParticles!=null){
                            silverParticles.cancel();
                        }
                        if(goldParticles!=null){
                            goldParticles.cancel();
                        }

                        Intent returnToProfiles = new Intent(CongratulationsActivity.this, ProfilesActivity.class);
                        // NEW_TASK with CLEAR_TASK clears the existing task, so the back stack
                        // starts from the profiles screen.
                        returnToProfiles.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        returnToProfiles.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(returnToProfiles);
                    }
                });

                continuationDialog.dismiss();
            }
        });

        // Accepting turns the main button into a continue button.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Statistics.getLanguage().equalsIgnoreCase("SWA"))
                    button.setText("Endelea Kucheza");
                else
                    button.setText("Continue Adventure");

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // updateGame marks the game ONGOING with the stored adventure count, and
                        // the new-adventure flag is saved, so a return to this screen skips the
                        // rewards dialog and finds startNewAdventure false.
                        updateGame();
                        String key = Statistics.getCurrentGameId()+"_NEW_ADVENTURE_STARTED";
                        if(!Statistics.hasPlayerStartedNewAdventure(key)){
                            Statistics.savePlayerStartedNewAdventure(key,true);
                        }

                        Intent reassembleWorldIntent = new Intent(CongratulationsActivity.this, AdventureStageActivity.class);
                        reassembleWorldIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        reassembleWorldIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(reassembleWorldIntent);
                    }
                });


                // Reaching here with the download flag still set is logged as an error and the
                // flag is cleared, so setUpDialogForDownloadingNewAssets on a later visit will not
                // offer the download.
                if(Constants.newAdventureAssetsAvailable) {
                    Utils.log("NEW ADVENTURE ASSETS HAVE BEEN DOWNLOADED ALREADY --- ERROR");
                    Constants.newAdventureAssetsAvailable = false;
                }

                continuationDialog.dismiss();
            }
        });

        continuationDialog.show();
    }

    /**
     * Starts the music and the three star streams at 10 particles per second each: bronze from the
     * top-left corner, silver from the top-right, gold from the top centre. Example: on a
     * 1080-pixel-wide screen the emitters sit at x 0, 1080 and 540, all at y 0.
     */
    private void sprinkleParticlesAndStartPlayer() {
        player.start();

        int width = getResources().getDisplayMetrics().widthPixels;

        bronzeParticles.emit(0,0,10);
        silverParticles.emit(width,0,10);
        goldParticles.emit(width/2,0,10);
    }

    /**
     * Each star system holds up to 80 particles that live 10000 ms and accelerate along 90
     * degrees. The three balloon systems hold up to 8 and use the negative of that acceleration,
     * so they move the opposite way from the stars and are emitted from the bottom edge.
     */
    private void initializeParticles(){
        goldParticles = new ParticleSystem(this,80,R.drawable.minigoldstar,10000)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 180, 0)
                .setRotationSpeed(100)
                .setAcceleration(0.00005f, 90);

        bronzeParticles = new ParticleSystem(this,80,R.drawable.minibronzestar,10000)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 0, 0)
                .setRotationSpeed(120)
                .setAcceleration(0.00005f, 90);

        silverParticles = new ParticleSystem(this,80,R.drawable.minisilverstar,10000)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 180, 180)
                .setRotationSpeed(140)
                .setAcceleration(0.00005f, 90);

        ballonsLeft = new ParticleSystem(this, 8, R.drawable.balloon, 10000)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 180, 0)
                .setRotationSpeed(10)
                .setAcceleration(-0.00005f, 90);

        ballonsMiddle = new ParticleSystem(this, 8, R.drawable.balloons_floating, 10000)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 0, 0)
                .setRotationSpeed(10)
                .setAcceleration(-0.00005f, 90);

        ballonsRight = new ParticleSystem(this, 8, R.drawable.balloon_another_red, 10000)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 180, 180)
                .setRotationSpeed(10)
                .setAcceleration(-0.00005f, 90);
    }

    /**
     * Runs the intro as a chain of delayed steps on the shared handler. Timeline: stars and music
     * at 0 ms; balloons and the congratulations image at 5000 ms; balloon picture fade-in and
     * balloon stop at 8000 ms; then displayOtherViews reveals the stars and remaining views at
     * 8000, 8800 and 9600 ms.
     */
    private void beginAnimations() {

        sprinkleParticlesAndStartPlayer();

        final Runnable run = new Runnable() {
            @Override
            public void run() {

                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;

                // Any balloon system that is null is rebuilt with the same settings as in
                // initializeParticles; each then emits 2 balloons per second from the bottom-left,
                // bottom-right and bottom centre.
                if(ballonsLeft!=null) {
                    ballonsLeft.emit(0, height, 2);
                } else {
                    ballonsLeft = new ParticleSystem(CongratulationsActivity.this, 8, R.drawable.balloon, 10000)
                            .setSpeedModuleAndAngleRange(0f, 0.3f, 180, 0)
                            .setRotationSpeed(10)
                            .setAcceleration(-0.00005f, 90);

                    ballonsLeft.emit(0, height, 2);
                }

                if(ballonsRight!=null){
                    ballonsRight.emit(width, height, 2);
                } else {
                    ballonsRight = new ParticleSystem(CongratulationsActivity.this, 8, R.drawable.balloon_another_red, 10000)
                            .setSpeedModuleAndAngleRange(0f, 0.3f, 180, 180)
                            .setRotationSpeed(10)
                            .setAcceleration(-0.00005f, 90);

                    ballonsRight.emit(width, height, 2);
                }

                if(ballonsMiddle!=null) {
                    ballonsMiddle.emit(width / 2, height, 2);
                } else {
                    ballonsMiddle= new ParticleSystem(CongratulationsActivity.this, 8, R.drawable.balloons_floating, 10000)
                            .setSpeedModuleAndAngleRange(0f, 0.3f, 0, 0)
                            .setRotationSpeed(10)
                            .setAcceleration(-0.00005f, 90);

                    ballonsMiddle.emit(width/2, height, 2);
                }


                congratsView.setVisibility(View.VISIBLE);

                final Runnable run = new Runnable() {
                    @Override
                    public void run() {

                        balloonsView.setVisibility(View.VISIBLE);

                        Animation fadeInAnimation = AnimationUtils.loadAnimation(CongratulationsActivity.this, R.anim.fadein);
                        balloonsView.startAnimation(fadeInAnimation);


                        // stopEmitting halts new balloons; those already on screen finish their
                        // 10000 ms life.
                        if(ballonsRight!=null)
                            ballonsRight.stopEmitting();

                        if(ballonsLeft!=null)
                            ballonsLeft.stopEmitting();

                        if(ballonsMiddle!=null)
                            ballonsMiddle.stopEmitting();

                        // Hands off to the star reveal only after the balloons stop, which is why
                        // it is nested in this second delayed step.
                        displayOtherViews();

                    }
                };

                handler.postDelayed(run, 3000);

            }
        };

        handler.postDelayed(run, 5000);
    }

    /**
     * Reveals the stars one by one, 800 ms apart (bronze, silver, gold), and with the gold star
     * fades in the avatar, heading, button and menu. Each fade-in is loaded as a new Animation so
     * the four views do not share one object.
     */
    private void displayOtherViews(){

        bronzeStar.startAnimation(zoomin);
        bronzeStar.setVisibility(View.VISIBLE);

        final Runnable second = new Runnable() {
            @Override
            public void run() {

                silverStar.startAnimation(zoomin);
                silverStar.setVisibility(View.VISIBLE);

                final Runnable third =  new Runnable() {
                    @Override
                    public void run() {

                        goldStar.startAnimation(zoomin);
                        goldStar.setVisibility(View.VISIBLE);

                        Animation fadeInAnimation = AnimationUtils.loadAnimation(CongratulationsActivity.this, R.anim.fadein);
                        profileImage.startAnimation(fadeInAnimation);
                        profileImage.setVisibility(View.VISIBLE);

                        fadeInAnimation = AnimationUtils.loadAnimation(CongratulationsActivity.this, R.anim.fadein);
                        youCompleted.startAnimation(fadeInAnimation);
                        youCompleted.setVisibility(View.VISIBLE);

                        fadeInAnimation = AnimationUtils.loadAnimation(CongratulationsActivity.this, R.anim.fadein);
                        button.startAnimation(fadeInAnimation);
                        button.setVisibility(View.VISIBLE);

                        fadeInAnimation = AnimationUtils.loadAnimation(CongratulationsActivity.this, R.anim.fadein);
                        menuItem.startAnimation(fadeInAnimation);
                        menuItem.setVisibility(View.VISIBLE);
                    }
                };

                handler.postDelayed(third, 800);

            }
        };

        handler.postDelayed(second, 800);
    }

    /**
     * Builds but does not show the reward dialog; the main button shows it. The dialog lists the
     * game and profile ids and a six-character code that is generated once per game and then
     * reused from storage.
     */
    private void setUpRewardsDialog() {

        rewardsDialog = new Dialog(CongratulationsActivity.this, R.style.DialogTheme);
        rewardsDialog.setContentView(R.layout.final_reward);

        TextView heading = (TextView) rewardsDialog.findViewById(R.id.heading);
        heading.setTypeface(typeFace);
        TextView text1 = (TextView) rewardsDialog.findViewById(R.id.text1);
        TextView text2 = (TextView) rewardsDialog.findViewById(R.id.text2);
        TextView text3 = (TextView) rewardsDialog.findViewById(R.id.text3);
        TextView newCodeText = (TextView) rewardsDialog.findViewById(R.id.newCodeText);
        TextView gameId = (TextView) rewardsDialog.findViewById(R.id.gameIdText);
        TextView profileId = (TextView) rewardsDialog.findViewById(R.id.profileIdText);
        ImageView italicadvetureavatar = (ImageView) rewardsDialog.findViewById(R.id.italicadvetureavatar);
        Button cancelButton = (Button) rewardsDialog.findViewById(R.id.cancelButton);

        // The icon is read from the app's files directory under worlds/<current
        // world>/italicicon.png.
        String fileName = getFilesDir().getAbsolutePath() + "/worlds/" + Statistics.getWorld() + "/" + "italicicon" + ".png";
        italicadvetureavatar.setImageDrawable(Constants.loadAsset(this, fileName));

        // Closing the reward dialog turns the main button into the finish or continue button and
        // marks the stored game FINISHED, so a later visit skips the intro.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rewardsDialog != null) {
                    if (rewardsDialog.isShowing())
                        rewardsDialog.dismiss();

                    setButtonFeatures(true);

                    Game game = Game.findById(Game.class, Long.parseLong(Statistics.getCurrentGameId()));
                    if (!game.gamestatus.equalsIgnoreCase("FINISHED")) {
                        game.gamestatus = "FINISHED";
                        game.save();
                    }
                }

            }
        });

        //First check if we have a saved special code, if not then generate one.
        String playerSpecialCodeKey = Statistics.getCurrentGameId()+ "_PLAYERS_SPECIAL_CODE";
        // An empty stored value means no code has been saved for this game yet.
        String gamesplayercode = Statistics.getPlayerSpecialCode(playerSpecialCodeKey);

        boolean generateNewCode  = gamesplayercode.equalsIgnoreCase("");

        // The SWA branch also replaces the heading and the three instruction lines; the other
        // branch keeps the layout text for them and differs otherwise only in labels.
        if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
            heading.setText("Umeshinda Tuzo!");
            text1.setText("Tuma ujumbe mfupi kwenda Studio Bahati");
            text2.setText("kupitia +255700000000 na uwape");
            text3.setText("namba iliyo chini ili upate tuzo yako");

            gameId.setText("Namba ya Mchezo: "+ Statistics.getCurrentGameId());
            profileId.setText("Namba ya Wasifu: "+ Statistics.getProfile());

            // Tries SHA-256, then MD5, then the String.hashCode fallback, moving on whenever the
            // previous mode returns an empty string; the result is saved upper-cased so every
            // later visit shows the same code.
            if(generateNewCode) {
                String hashedCode = getCodeText("SHA-256");
                if (hashedCode.equalsIgnoreCase("")) {
                    hashedCode = getCodeText("MD5");
                }
                if (hashedCode.equalsIgnoreCase("")) {
                    hashedCode = getCodeText("");
                }

                Statistics.savePlayerSpecialCode(playerSpecialCodeKey, hashedCode.toUpperCase());
                newCodeText.setText("Namba Maalum: "+ hashedCode.toUpperCase());

            } else {
                newCodeText.setText("Namba Maalum: "+ gamesplayercode.toUpperCase());
            }

        } else {
            gameId.setText("Game Id: "+ Statistics.getCurrentGameId());
            profileId.setText("Profile Id: "+ Statistics.getProfile());

            if(generateNewCode) {
                String hashedCode = getCodeText("SHA-256");
                if (hashedCode.equalsIgnoreCase("")) {
                    hashedCode = getCodeText("MD5");
                }
                if (hashedCode.equalsIgnoreCase("")) {
                    hashedCode = getCodeText("");
                }

                Statistics.savePlayerSpecialCode(playerSpecialCodeKey, hashedCode.toUpperCase());
                newCodeText.setText("Unique Code: "+ hashedCode.toUpperCase());

            } else {
                newCodeText.setText("Unique Code: "+ gamesplayercode.toUpperCase());
            }
        }

    }

    /**
     * Derives a six-character code from getStringToBeHashed. With an empty mode it uses
     * String.hashCode; otherwise it hashes the input, hashes the hex text of that digest again,
     * and samples six hex characters. It returns an empty string when the algorithm is
     * unavailable, which lets the caller fall back to the next mode.
     */
    private String getCodeText(String mode){

        String hashedCode = "";
        String stringToBeHashed = getStringToBeHashed();

        if(mode.equalsIgnoreCase("")){
            // Example: a hash code of 1234567 gives "123456", and -98765432 gives "-98765", so the
            // sign can be part of the code; a decimal shorter than six characters makes the method
            // return the whole input string.
            String hashCode = String.valueOf(stringToBeHashed.hashCode()).toUpperCase();

            if(hashCode.length()>=6){
                return hashCode.substring(0,6);
            } else {
                return stringToBeHashed;
            }
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(mode);
            // The first digest call completes and resets the MessageDigest, so the second call
            // hashes only the hex text of the first result.
            String encodedString = hexToString(digest.digest(stringToBeHashed.getBytes()));
            String finalString = hexToString(digest.digest(encodedString.getBytes()));

            // The sampled indexes are 7, 14, 21, 28, 35 and 42 in a 64-character SHA-256 hex
            // string, and 7, 11, 15, 19, 23 and 27 in a 32-character MD5 hex string, so both stay
            // inside the string.
            int increment = 7;
            if(mode.equalsIgnoreCase("MD5")){
                increment = 4;
            }

            // Six characters of the double hash, starting at index 7
            for(int i = 0, position = 7; i<6;i++, position+=increment){
                hashedCode += finalString.charAt(position);
            }


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hashedCode;

    }

    /**
     * Turns each byte into two lowercase hex characters, high nibble first. Example: byte 0xAF
     * gives "af" and 0x05 gives "05"; the do-while runs exactly twice per byte because two_halfs
     * goes from 0 to 1.
     */
    protected String hexToString(byte[] digest) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < digest.length; i++) {
            // The byte is sign-extended to int before the shift, so the mask is needed to keep
            // only the high nibble; for 0xAF (int -81) the result is 10.
            int halfbyte = (digest[i] >>> 4) & 0x0F;
            int two_halfs = 0;

            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = digest[i] & 0x0F;
            } while (two_halfs++ < 1);
        }

        return buf.toString();
    }

    /**
     * Builds the hash input from the stored name, age, game id and profile id with all spaces
     * removed, then upper-cases it. Example: name "Ab Cd", age "7", game "12" and profile "3" give
     * "ABCD7123", so the same stored values always yield the same code.
     */
    private String getStringToBeHashed(){

        String stringToBeHashed;
        String name = Statistics.getName().replace(" ","");
        String age = Statistics.getAge().replace(" ","");
        String gameId = Statistics.getCurrentGameId().replace(" ","");
        String profileId = Statistics.getProfile().replace(" ","");

        stringToBeHashed = name+age+gameId+profileId;
        return stringToBeHashed.toUpperCase();
    }


    /**
     * Sets the main button's role. With continueGame true it either opens the continuation dialog,
     * when a new adventure is available, or makes the button a finish button to the profiles
     * screen; with false the button opens the rewards dialog. It is called from
     * setAnimationsAndListeners and again when the rewards dialog closes.
     */
    private void setButtonFeatures(boolean continueGame){
        if(continueGame){
            button.setTypeface(typeFace);

            // In this branch the button's text and listener are left to the continuation dialog's
            // choices.
            if(startNewAdventure) {
                showAdventureContinuationDialog();
            } else {
                if (Statistics.getLanguage().equalsIgnoreCase("SWA"))
                    button.setText("Umemaliza");
                else
                    button.setText("Done");

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(bronzeParticles!=null){
                            bronzeParticles.cancel();
                        }
                        if(silverParticles!=null){
                            silverParticles.cancel();
                        }
                        if(goldParticles!=null){
                            goldParticles.cancel();
                        }

                        Intent returnToProfiles = new Intent(CongratulationsActivity.this, ProfilesActivity.class);
                        returnToProfiles.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        returnToProfiles.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(returnToProfiles);

                    }
                });
            }

        } else {
            button.setTypeface(typeFace);

            // Only SWA replaces the text; other languages keep the button's layout text.
            if(Statistics.getLanguage().equalsIgnoreCase("SWA"))
                button.setText("Bonyeza hapa!");

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // rewardsDialog is null when the player has already started a new adventure,
                    // and then the button does nothing; the isShowing check avoids a second show.
                    if(rewardsDialog !=null) {
                        if(!rewardsDialog.isShowing())
                            rewardsDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Runs only when Constants.newAdventureAssetsAvailable is set, and queues the download offer
     * 10000 ms after creation. Accepting rebinds the main button to continue into the adventure
     * stage and opens the download dialog; declining just closes the offer.
     */
    private void setUpDialogForDownloadingNewAssets(){
        if(Constants.newAdventureAssetsAvailable) {
            downloadNewAssets = new Dialog(CongratulationsActivity.this, R.style.DialogTheme);
            downloadNewAssets.setContentView(R.layout.dialog_download_new_assets);
            downloadNewAssets.setCancelable(false);
            downloadNewAssets.setCanceledOnTouchOutside(false);

            TextView heading = (TextView) downloadNewAssets.findViewById(R.id.heading);
            TextView text1 = (TextView) downloadNewAssets.findViewById(R.id.text1);
            TextView text2 = (TextView) downloadNewAssets.findViewById(R.id.text2);
            TextView text3 = (TextView) downloadNewAssets.findViewById(R.id.text3);
            final Button accept = (Button) downloadNewAssets.findViewById(R.id.accept);
            Button cancel = (Button) downloadNewAssets.findViewById(R.id.cancel);

            // Only SWA replaces the texts; other languages keep the layout's own text.
            if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
                heading.setText("Taarifa");
                text1.setText("Kuna kisa kipya!");
                text2.setText("Je, unataka");
                text3.setText("kukipakua?");
                accept.setText("Ndio");
                cancel.setText("Hapana");
            }

            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (Statistics.getLanguage().equalsIgnoreCase("SWA"))
                        button.setText("Endelea Kucheza");
                    else
                        button.setText("Continue Adventure");

                    // Unlike the continuation dialog's button, this one starts the adventure stage
                    // without clearing the task and without saving the new-adventure flag.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateGame();
                            Intent adventureStage = new Intent(CongratulationsActivity.this, AdventureStageActivity.class);
                            startActivity(adventureStage);
                        }
                    });

                    // The offer is dismissed before the progress dialog is built, so the two are
                    // never shown together.
                    downloadNewAssets.dismiss();
                    buildDownloadDialog();

                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadNewAssets.dismiss();
                }
            });

            final Runnable showDialog = new Runnable() {
                @Override
                public void run() {
                    if (downloadNewAssets != null) {
                        downloadNewAssets.show();
                    }
                }
            };

            // 10000 ms places the offer after the intro chain, whose last step runs at 9600 ms;
            // onDestroy removes it if the screen closes first.
            handler.postDelayed(showDialog, 10000);
        }
    }

    /**
     * Shows a progress dialog that back and outside touches cannot close, then starts the download
     * and its polling thread; progressBar is assigned before the thread is started, so the thread
     * can read it.
     */
    private void buildDownloadDialog(){

        downloadDialog = new Dialog(CongratulationsActivity.this, R.style.DialogTheme);
        downloadDialog.setContentView(R.layout.activity_download_progress);
        downloadDialog.setCancelable(false);
        downloadDialog.setCanceledOnTouchOutside(false);

        TextView heading = (TextView) downloadDialog.findViewById(R.id.heading);
        TextView text1 = (TextView) downloadDialog.findViewById(R.id.text1);
        TextView text2 = (TextView) downloadDialog.findViewById(R.id.text2);
        progressBar = (ProgressBar) downloadDialog.findViewById(R.id.progressBar);
        // Indeterminate until the polling thread learns the download length.
        progressBar.setIndeterminate(true);

        ImageView avataricon = (ImageView) downloadDialog.findViewById(R.id.italicadvetureavatar);

        if(Statistics.getLanguage().equalsIgnoreCase("SWA")) {
            heading.setText("--- Taarifa ---");
            text1.setText("Tafadhali subiri wakati");
            text2.setText("tunapakua maswali zaidi!");
        }

        String fileName = getFilesDir().getAbsolutePath() + "/worlds/" + Statistics.getWorld() + "/" + "italicicon" + ".png";
        avataricon.setImageDrawable(Constants.loadAsset(this,fileName));

        downloadDialog.show();

        startDownloadingAssets();
        loadUpProgressBar();

    }

    /**
     * Zeroes the shared counters before starting AdventureService with shouldDownload true, so the
     * polling thread waits for a fresh length instead of reading one left from an earlier
     * download.
     */
    private void startDownloadingAssets() {
        Constants.downloadLength = 0;
        Constants.downloadProgress = 0;
        Intent adventureServiceIntent = new Intent(this, AdventureService.class);
        adventureServiceIntent.putExtra("shouldDownload", true);
        startService(adventureServiceIntent);
    }

    /**
     * Runs off the main thread. It waits in 200 ms steps for Constants.downloadLength to become
     * non-zero, then copies Constants.downloadProgress into the bar every 200 ms until the
     * progress is one short of the maximum, then closes the dialog and resets the shared state.
     */
    private void loadUpProgressBar(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.log("DOWNLOAD LENGTH HAS BEEN SET: " + Constants.downloadLength);
                while(Constants.downloadLength==0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The maximum subtracts 15 per stored adventure asset set. Example: a length of
                // 1000 with 4 sets gives 940, so the loop ends once the progress reaches 939.
                final int finalLength = Constants.downloadLength-(Statistics.getCurrentNumberOfAdventureAssets()*15);

                progressBar.setMax(finalLength);

                // The switch to determinate mode is posted to the UI thread.
                CongratulationsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setIndeterminate(false);
                    }
                });

                Utils.log("DOWNLOAD LENGTH HAS NOW BEEN SET: " + finalLength);
                // The do-while sets the progress at least once before the end check.
                do {
                    try {
                        progressBar.setProgress(Constants.downloadProgress);
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while(progressBar.getProgress()+1<progressBar.getMax());

                if(downloadDialog!=null) {
                    if (downloadDialog.isShowing())
                        downloadDialog.dismiss();

                    // Resetting the counters and the flag means no later download offer is built,
                    // and the next download starts from zero.
                    Constants.downloadProgress = 0;
                    Constants.downloadLength = 0;
                    Constants.newAdventureAssetsAvailable = false;

                    //change text for the congrats view
                    CongratulationsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(bronzeParticles!=null)
                                bronzeParticles.stopEmitting();

                            if(silverParticles!=null)
                                silverParticles.stopEmitting();

                            if(goldParticles!=null)
                                goldParticles.stopEmitting();

                            if(youCompleted!=null) {
                                if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
                                    youCompleted.setText("Kuna kisa kipya");

                                } else {
                                    youCompleted.setText("A new Adventure is available");
                                }
                            }
                        }
                    });

                }

            }
        }).start();

    }

    /**
     * Reopens the stored game: the status becomes ONGOING and its adventure count is set to the
     * stored asset count, which makes startNewAdventure false on the next visit.
     */
    private void updateGame(){
        String gameId = Statistics.getCurrentGameId();

        Game game = Game.findById(Game.class, Long.parseLong(gameId));

        game.gamestatus ="ONGOING";
        game.currentNumberOfAdventures = Statistics.getCurrentNumberOfAdventureAssets();
        game.save();
    }

    /**
     * Two-press exit: the first press shows a toast and arms the flag for 8000 ms, and a second
     * press within that window stops the music and restarts the task at the profiles screen.
     */
    @Override
    public void onBackPressed() {
        if (!backButtonPressed) {
            backButtonPressed = true;
            String text = "Click again to go to Profiles page";
            // Only ENG gets the English text; every other language, not only SWA, gets the other
            // message.
            if(Statistics.getLanguage().equalsIgnoreCase("ENG"))
                text = "Click again to go to Profiles page";
            else
                text = "Bonyeza tena kwenda kwenye ukurasa wa Wasifu";

            Toast toast = Toast.makeText(CongratulationsActivity.this, text, Toast.LENGTH_SHORT);
            toast.show();

            //Reset time triggered by back button.
            final Runnable r = new Runnable() {
                public void run() {
                    backButtonPressed = false;
                }
            };

            handler.postDelayed(r, 8000);

        } else {

            // player is null once onPause has released it, hence the check.
            if(player!=null)
                player.stop();

            Intent returnToProfiles = new Intent(CongratulationsActivity.this, ProfilesActivity.class);
            returnToProfiles.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            returnToProfiles.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(returnToProfiles);
        }
    }

    /**
     * Opens the base activity's menu, passing this screen's name.
     */
    private void onClickMenu(){
        super.openMenu("CongratulationsActivity");
    }

    @Override
    protected void onDestroy(){
        // The intro steps and the download offer still pending are dropped with the screen.
        handler.removeCallbacksAndMessages(null);

        // Open dialogs are dismissed so their windows are not left attached to a destroyed
        // activity.
        if(rewardsDialog!=null && rewardsDialog.isShowing())
            rewardsDialog.dismiss();
        if(continuationDialog!=null && continuationDialog.isShowing())
            continuationDialog.dismiss();
        if(downloadNewAssets!=null && downloadNewAssets.isShowing())
            downloadNewAssets.dismiss();
        if(downloadDialog!=null && downloadDialog.isShowing())
            downloadDialog.dismiss();

        // cancel is applied to all six systems, stars and balloons, including any rebuilt in
        // beginAnimations.
        for(ParticleSystem particles : new ParticleSystem[]{bronzeParticles, silverParticles, goldParticles, ballonsLeft, ballonsRight, ballonsMiddle}){
            if(particles!=null)
                particles.cancel();
        }

        // player is null here whenever onPause has already released it.
        if(player!=null){
            player.release();
        }
        super.onDestroy();
    }

    /**
     * Dismisses the rewards dialog and fully releases the music, so leaving the screen stops the
     * sound; the other dialogs are not closed here.
     */
    @Override
    protected void onPause() {

        if(rewardsDialog!=null) {
            if (rewardsDialog.isShowing()) {
                rewardsDialog.dismiss();
            }
        }

        if(player!=null){
            if(player.isPlaying()){
                player.stop();
            }
            player.release();
            player = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {

        // After a pause this builds and starts a fresh looping player at once; on first launch the
        // player from onCreate is non-null, so the music waits for
        // sprinkleParticlesAndStartPlayer.
        if(player==null) {
            player = MediaPlayer.create(CongratulationsActivity.this, R.raw.intro);
            player.setLooping(true);
            player.start();
        }
        super.onResume();
    }

    /**
     * Replaces the three star systems with new ones configured as in initializeParticles and
     * starts them at the same positions as sprinkleParticlesAndStartPlayer, without touching the
     * music.
     */
    private void reEmitParticles(){

        goldParticles = new ParticleSystem(this,80,R.drawable.minigoldstar,10000)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 180, 0)
                .setRotationSpeed(100)
                .setAcceleration(0.00005f, 90);

        bronzeParticles = new ParticleSystem(this,80,R.drawable.minibronzestar,10000)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 0, 0)
                .setRotationSpeed(120)
                .setAcceleration(0.00005f, 90);

        silverParticles = new ParticleSystem(this,80,R.drawable.minisilverstar,10000)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 180, 180)
                .setRotationSpeed(140)
                .setAcceleration(0.00005f, 90);

        int width = getResources().getDisplayMetrics().widthPixels;

        bronzeParticles.emit(0,0,10);
        silverParticles.emit(width,0,10);
        goldParticles.emit(width/2,0,10);

    }
}
