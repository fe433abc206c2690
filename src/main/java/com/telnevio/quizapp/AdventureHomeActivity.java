/*
 * Shows the intro screen of the first adventure world with looping music. When the player taps
 * start, it switches to the stage layout, glides a tracker image over a cropped world map and runs
 * a timed progress bar. It then saves or creates the Game row and launches GameActivity. A gameId
 * extra marks an ongoing game that is updated rather than created. The world folder name comes
 * from the Adventures row with the lowest adventureindex. Bitmaps and the MediaPlayer are held in
 * fields and released in onDestroy.
 */
package com.telnevio.quizapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.orm.query.Select;
import com.telnevio.quizapp.drawers.BaseActivity;
import com.telnevio.quizapp.gamewizard.AdventureAnimator;
import com.telnevio.quizapp.gamewizard.GameActivity;
import com.telnevio.quizapp.model.Adventures;
import com.telnevio.quizapp.model.Game;

import java.util.List;

public class AdventureHomeActivity extends  BaseActivity{

    Button button;
    private String adventureImageName;
    /**
     * Target point of the tracker in the 480 by 800 base coordinates that xposition and yposition
     * scale. Both values are parsed to floats in loadAnimatorForTracker.
     */
    private static final String mamaNdegeXCoord = "234";
    private static final String mamaNdegeYCoord = "545";
    private ProgressBar progressBar;
    /**
     * Shared between the worker threads that raise it and the main-thread runnables that copy it
     * into the progress bar.
     */
    private int progressStatus;
    private Handler handler;
    private Bitmap newBitmap;
    private Bitmap SOURCE_BITMAP;
    private MediaPlayer player;
    private boolean hasOngoingGame = false;
    Game game;
    private long gameId;
    /**
     * Set on the background thread once loading begins; from then on, onBackPressed does nothing.
     */
    private boolean loadingStarted;
    private boolean backPressedOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame); // content area of the BaseActivity layout
        getLayoutInflater().inflate(R.layout.activity_adventure_home, contentFrameLayout);

        button = (Button)findViewById(R.id.btnnext);
        // Without a gameId extra, game stays null until createNewGame builds a new row.
        if (getIntent().hasExtra("gameId")) {
            hasOngoingGame = true;
            gameId = getIntent().getLongExtra("gameId", 0);
            game = Game.findById(Game.class, gameId);
        }


        List<Adventures> allAdventuresList= Select.from(Adventures.class)
                .orderBy("adventureindex").list();

        LinearLayout adventure =(LinearLayout)findViewById(R.id.adventure);

        // With no adventure rows there are no world assets to show, so the user is sent to
        // TopicsActivity and the music player is never created.
        if(allAdventuresList.size() != 0) {
            Adventures firstAdventure = allAdventuresList.get(0);
            adventureImageName = firstAdventure.adventure;

            if(Statistics.getLanguage().equalsIgnoreCase("SWA")){
                button.setText("Anza kucheza");
            }

            if(Statistics.getLanguage().equalsIgnoreCase("SWA")) {
                // Each language has its own home image, both read from the world folder under the
                // app's files directory, for example files/worlds/<name>/levelhome_swa.png.
                adventure.setBackground(Constants.loadAsset(this, getFilesDir().getAbsolutePath() + "/worlds/" + adventureImageName + "/levelhome_swa.png"));
            }else{
                adventure.setBackground(Constants.loadAsset(this, getFilesDir().getAbsolutePath() + "/worlds/" + adventureImageName + "/levelhome.png"));

            }

            // Saving the world name lets createNewGame copy it into a new Game through
            // Statistics.getWorld().
            Statistics.saveWorld(adventureImageName);

            player = MediaPlayer.create(this, R.raw.intro);
            player.setLooping(true); // Set looping
            player.setVolume(100,100);
            player.start();

        }else{
            Toast.makeText(AdventureHomeActivity.this, "Couldn't load graphics", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(AdventureHomeActivity.this, TopicsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        }

    }

    @Override
    public void onResume(){
        // player is null after the start tap or when there were no adventures, so music restarts
        // only while the home screen is still in use.
        if(player != null) {
            player.start();
        }
        super.onResume();
    }

    public void createNewGame(){

        // An ongoing game keeps its level, score and status and only takes the current profile,
        // subject and topic. A new one starts ONGOING at level 1 with score 0 and the saved world.
        if(hasOngoingGame){
            game.useraccount = Statistics.getProfile();
            game.currentsubject = Statistics.getSubject();
            game.currenttopic = Statistics.getSubtopic();

            game.save();
        }else{
            game = new Game();
            game.gamestatus = "ONGOING";
            game.useraccount = Statistics.getProfile();
            game.currentsubject = Statistics.getSubject();
            game.currenttopic = Statistics.getSubtopic();

            game.currentlevel = 1;
            game.currentscore = 0;
            game.adventure = Statistics.getWorld();
            game.skipSubtopicDialogueLoad = true;
            game.currentNumberOfAdventures = Statistics.getCurrentNumberOfAdventureAssets();
            game.save();
        }
    }

    public void onClickStartAdventure(View v){
        // Blocks repeat taps. The music is released here, so onResume later finds player null and
        // stays silent.
        button.setClickable(false);

        if(player != null) {
            player.release();
            player = null;
        }
        View stageLayout = getLayoutInflater().inflate(R.layout.activity_adventure_stage, null, false);
        RelativeLayout backgroundLayout =(RelativeLayout) stageLayout.findViewById(R.id.scrolladventure);

        progressBar = (ProgressBar) stageLayout.findViewById(R.id.progressBar2);

        // Stretches the bar to three times its layout height.
        progressBar.setScaleY(3f);


        // Replaces the home content with the stage layout, so the views set up in onCreate are no
        // longer shown.
        setContentView(stageLayout);


        ImageView imageView = new ImageView(this);
        Drawable d = Constants.loadAsset(this, getFilesDir().getAbsolutePath() + "/worlds/" + adventureImageName + "/progresstracker.png");
        imageView.setImageDrawable(d);
        imageView.setScaleX(1.3f);
        imageView.setScaleY(1.3f);
        AdventureAnimator trackerAnimator = loadAnimatorForTracker();
        trackerAnimator.setInterpolator(new LinearInterpolator());
        trackerAnimator.setDuration(2000);
        // fillAfter keeps the tracker at its end point, and the background work starts only when
        // the 2000 ms glide ends.
        trackerAnimator.setFillAfter(true);
        trackerAnimator.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startHeavyProcessing();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Set parameter inScaled to false
        opts.inScaled = false;
        // Now BitmapFactory.decodeFile will provide bitmap in original size
        SOURCE_BITMAP = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() + "/worlds/" + adventureImageName + "/worlds.png", opts);
        // Crops a band 800 pixels high starting at row 689 across the full width, so worlds.png
        // must be at least 1489 pixels tall. Both the source and the crop stay in fields for
        // freeBitMapsMemory.
        newBitmap = Bitmap.createBitmap(SOURCE_BITMAP,0,689,SOURCE_BITMAP.getWidth(),800,null,false);

        Drawable drawable = new BitmapDrawable(newBitmap);
        backgroundLayout.setBackgroundDrawable(drawable);
        backgroundLayout.addView(imageView);
        imageView.startAnimation(trackerAnimator);
    }

    /**
     * Recycles and nulls both bitmaps. The null checks make this a no-op when start was never
     * tapped.
     */
    private void freeBitMapsMemory(){
        if(SOURCE_BITMAP != null){
            SOURCE_BITMAP.recycle();
            SOURCE_BITMAP = null;
        }

        if(newBitmap != null){
            newBitmap.recycle();
            newBitmap = null;
        }

    }

    private AdventureAnimator loadAnimatorForTracker() {
        // The glide starts at the horizontal centre and base y 600, and ends at base point (234,
        // 545). On a 1080 by 1920 screen that is (540, 1440) to (526.5, 1308).
        final float xstart = this.getResources().getDisplayMetrics().widthPixels / 2f;
        final float xend = xposition(Float.valueOf(mamaNdegeXCoord));
        final float ystart = yposition(600);
        final float yend = yposition(Float.valueOf(mamaNdegeYCoord));


        return new AdventureAnimator(xstart, xend, ystart , yend);
    }

    public void onClickMenu(View view){
        // The music is paused, not released, so onResume can restart it when the user comes back
        // from the menu.
        if(player != null) {
            player.pause();
        }
        Statistics.saveActivity("com.kolastudios.ubongo.AdventureHomeActivity");
        super.openMenu("AdventureHomeActivity");
    }

    @Override
    protected void onDestroy() {
        freeBitMapsMemory();
        if(player != null) {
            player.stop();
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        if(player != null) {
            player.pause();

        }
        super.onStop();
    }

    @Override
    public void onBackPressed(){

        try {

            // A first press only shows a hint and opens a five-second window. A second press
            // before the handler clears backPressedOnce releases the music and goes to
            // TopicsActivity. Any exception is swallowed, leaving the user on this screen.
            if (!loadingStarted) {
                if (!backPressedOnce) {
                    Toast.makeText(AdventureHomeActivity.this, Statistics.getLanguage().equalsIgnoreCase("ENG") ? "Click Back again to go to Topics" : "Bonyeza tena kwenda kwenye Mada", Toast.LENGTH_LONG).show();
                    backPressedOnce = true;
                    if (handler == null) {
                        handler = new Handler();
                    }
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 5000);

                } else {
                    if(player != null) {
                        player.stop();
                        player.release();
                        player = null;
                    }
                    Intent intent = new Intent(AdventureHomeActivity.this, TopicsActivity.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }

        }catch(Exception ex){
        }
    }

    // Scales an X coordinate from a 480 pixel wide base to the screen width
    public float xposition(float units) {

        // Works out to units * screenWidth / 480. For example, 234 on a 1080 pixel wide screen
        // gives 234 * 0.2083 * 10.8 = 526.5.
        float screenSizeX = this.getResources().getDisplayMetrics().widthPixels;
        float baseX = 100f / 480f;
        float baseSizeX = baseX * units;
        float realSizeX = screenSizeX / 100f;

        return baseSizeX * realSizeX;
    }

    // Scales a Y coordinate from an 800 pixel high base to the screen height
    public float yposition(float unitsY) {

        // Works out to unitsY * screenHeight / 800. For example, 545 on a 1920 pixel high screen
        // gives 545 * 0.125 * 19.2 = 1308.
        float screenSizeY = this.getResources().getDisplayMetrics().heightPixels;
        float baseY = 100f / 800f;
        float baseSizeY = baseY * unitsY;
        float realSizeY = screenSizeY / 100f;

        return baseSizeY * realSizeY;

    }

    private void startHeavyProcessing(){
        // Created here on the main thread, inside the animation callback, so runnables posted to
        // it update the progress bar on the UI thread.
        handler = new Handler();

        new LongOperation().execute("");
    }

    private class LongOperation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {


            progressStatus = 0;

            // Each of the 12 passes starts a thread that raises progressStatus by one every 300 ms
            // while it is below 300, then sleeps 300 ms. This method therefore returns after about
            // 3.6 seconds, while the started threads keep advancing the bar.
            for(int i = 0; i < 12; i++) {
                if(!loadingStarted){
                    loadingStarted = true;
                }

                try {
                    new Thread(new Runnable() {
                        public void run() {
                            while (progressStatus < 300) {
                                progressStatus++;
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                handler.post(new Runnable() {
                                    public void run() {
                                        progressBar.setProgress(progressStatus);
                                    }
                                });
                            }
                        }
                    }).start();

                    Thread.sleep(300);
                }catch (InterruptedException e) {

                    // Thread.interrupted() clears the interrupt flag, and the loop goes on to the
                    // next pass.
                    Thread.interrupted();
                    e.printStackTrace();
                }

            }
            return "whatever result you have";
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the 12 passes, however far the bar has got.
            startNewActivity();
        }

    }

    private void startNewActivity() {

        // The game must be saved before getId() is read; the id is stored as a string for the
        // screens that reload it.
        createNewGame();
        Statistics.saveCurrentGameId(game.getId().toString());

        Intent intent = new Intent(AdventureHomeActivity.this, GameActivity.class);
        intent.putExtra("newGameActivity", true);
        // The subtopic comes from Statistics as a string and is parsed to a long, so a non-numeric
        // value throws here.
        intent.putExtra("subtopic", Long.parseLong(Statistics.getSubtopic()));

        intent.putExtra("startedNewAdventure", game.startedNewAdventure);
        intent.putExtra("loadSpritesAfter16Levels", game.loadSpritesAfter16Levels);

        // A resumed game restarts at its saved level; a new one starts at level 1, matching the
        // value createNewGame gave it.
        if(hasOngoingGame){
            intent.putExtra("levelIndex", game.currentlevel);
        }else{
            intent.putExtra("levelIndex", 1);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        startActivity(intent);

    }

}
