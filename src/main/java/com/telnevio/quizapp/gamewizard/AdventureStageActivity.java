/*
 * Animates a progress marker across a world map between quiz levels, then starts the next level.
 * onCreate first loads every adventure's waypoints from the database into one flat list in play
 * order. It takes the entries at levelIndex - 1 and levelIndex and moves a marker between them
 * over an 800-pixel-high crop of that adventure's world image. Depending on whether the crop row
 * changes and whether the adventure changes, it picks one of three animation paths, or an
 * end-of-game path when levelIndex has run past the list. Most paths end in a simulated progress
 * run on an AsyncTask, after which transitionToNextLevel saves the Game row and starts
 * GameActivity. Fields such as levelIndex, nextAdventureDto, SOURCE_BITMAP and the journey
 * counters are set in onCreate and read later by the animation callbacks, so they must be in place
 * before any animation starts.
 */
package com.telnevio.quizapp.gamewizard;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.CongratulationsActivity;
import com.telnevio.quizapp.Constants;
import com.telnevio.quizapp.ProfilesActivity;
import com.telnevio.quizapp.R;
import com.telnevio.quizapp.Statistics;
import com.telnevio.quizapp.Utils;
import com.telnevio.quizapp.drawers.BaseActivity;
import com.telnevio.quizapp.model.AdventureDTO;
import com.telnevio.quizapp.model.Adventures;
import com.telnevio.quizapp.model.Coordinates;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.GameStats;
import com.telnevio.quizapp.model.Profile;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdventureStageActivity extends BaseActivity
{

	/**
	 * Top-left corner of the crop taken from the world image. It is static, so it keeps its value
	 * across instances; onCreate's normal path sets START_X to 0 and START_Y to the next
	 * waypoint's start row.
	 */
	private static int START_X;
	private static int START_Y;
	/**
	 * Height of every crop, matching the 800-pixel image height that yPosition scales against. The
	 * world image must be at least START_Y + 800 pixels tall, or Bitmap.createBitmap throws.
	 */
	private static final int HEIGHT_PX = 800;
	/**
	 * The full decoded world image that every crop is cut from; each decode replaces it, and
	 * onDestroy recycles it.
	 */
	private Bitmap SOURCE_BITMAP;
	/**
	 * Set by the first back press and cleared 5 seconds later; a second press while it is set
	 * leaves for the profiles screen.
	 */
	private boolean backPressedOnce;
	/**
	 * True while LongOperation runs, so that back presses are ignored during the progress run.
	 */
	private boolean loadingStarted;
	RelativeLayout backgroundLayout;
	ViewFlipper flipper;
	/**
	 * Waypoint of the level being entered. saveGameToDb, newAdventureBegins, getUserDataString and
	 * loadUpNextAdventure all read it, so onCreate sets it before calling any of them.
	 */
	AdventureDTO nextAdventureDto;
	/**
	 * Marker moved within the current adventure; nextProgressTracker is placed at the target
	 * waypoint after the player leaves the transition frame.
	 */
	ImageView progressTracker;
	ImageView nextProgressTracker;
	
	/**
	 * Second leg of the crop-changing animation, built in
	 * animateSameAdventureWithBackgroundTransition and started by beginSecondAnimation once the
	 * new crop is shown.
	 */
	AdventureAnimator secondAnimation;
	private ProgressBar progressBar;
	/**
	 * Shared counter that the worker threads in LongOperation increment; it is pushed to the bar
	 * through handler posts.
	 */
	private int progressStatus = 0;
	/**
	 * Created along with the activity on the main thread, so the runnables posted to it run on the
	 * UI thread.
	 */
	private Handler handler = new Handler();
	private MediaPlayer player;
	/**
	 * inScaled is false, so the world image decodes at its file's pixel size and the crop
	 * coordinates match the file.
	 */
	BitmapFactory.Options options;
	/**
	 * Current crop shown as the layout background; it is recycled in onDestroy.
	 */
	private Bitmap newBitmap;
	/**
	 * Index in the waypoint list of the level being entered. It starts at 1,
	 * retrieveIndexFromLevelIndex replaces it with the saved currentlevel - 1, and
	 * transitionToNextLevel increments it before handing it to GameActivity.
	 */
	private int levelIndex = 1;
	/**
	 * Set by newAdventureBegins when the adventure name changes. It alters the profile record and
	 * is passed on as an extra.
	 */
	private boolean startedNewAdventure = false;
	/**
	 * Level counts of the current and next journey, taken from adventuresLengthArray; both stay 1
	 * when no lengths are saved.
	 */
	private int currentJourneyLength = 1;
	private int nextJourneyLength = 1;
	/**
	 * Journey lengths as decimal strings; each use parses them with Integer.parseInt.
	 */
	private ArrayList<String> adventuresLengthArray = new ArrayList<String>();
	/**
	 * Position in adventuresLengthArray of the journey containing levelIndex.
	 */
	private int currentJourneyIndex = 0;
	/**
	 * Position of levelIndex within its journey, as worked out by levelIndexWithinJourney.
	 */
	private int modLevelIndex;
	


	/**
	 * Builds the waypoint list, records the game state, and picks one animation path for the step
	 * from levelIndex - 1 to levelIndex. The three checks and saves before the animations must run
	 * in the order shown, because each reads fields the one before it sets.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity's own layout is inflated into the content_frame of BaseActivity's layout
		// rather than set as the content view.
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_adventure_stage, frameLayout);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar2);
	    
	    // Stretches the bar three times vertically so it reads as a thicker bar.
	    progressBar.setScaleY(3f);
	
		// An empty string means no journey lengths are saved; levelIndex then stays 1 and
		// currentJourneyIndex stays 0.
		String journeyLengthArrayList = Statistics.getJourneysLengthArray();
		if (!journeyLengthArrayList.equalsIgnoreCase("")) {
			
			adventuresLengthArray = convertStringToArrayList(journeyLengthArrayList);
			// This call also overwrites levelIndex from the saved Game row, so it has to run
			// before the list is indexed below.
			currentJourneyIndex = retrieveIndexFromLevelIndex();
		}
	
		
		// Sorting by adventureindex, and each adventure's coordinates by coordinatesindex, puts
		// the flat list in play order, so list position n is the waypoint of level index n.
		List<Adventures> adventures = Select.from(Adventures.class).orderBy("adventureindex").list();

		List<AdventureDTO> list = new ArrayList<AdventureDTO>();
		for (Adventures ad : adventures) {
			List<Coordinates> listCoordinates = Select.from(Coordinates.class)
					.where(Condition.prop("adventure").eq(ad.getId()))
					.orderBy("coordinatesindex").list();
			for (Coordinates coord : listCoordinates) {
				// Each coordinate string is a comma-separated list with single quotes stripped and
				// spaces around commas dropped; for example "'10, 20'" becomes ["10", "20"]. The x
				// list must have at least as many entries as the y list, since it is read at the
				// same index.
				List<String> yArrayList = Arrays.asList(coord.getYpoints().replace("'", "").split("\\s*,\\s*"));
				List<String> xArrayList = Arrays.asList(coord.getXpoints().replace("'", "").split("\\s*,\\s*"));

				// One DTO per waypoint, each carrying its adventure name and the crop start row
				// shared by its Coordinates record.
				for (int j = 0; j < yArrayList.size(); j++)
				{
					AdventureDTO adventureDTO = new AdventureDTO();
					adventureDTO.setSTART_Y(coord.getStarty());
					adventureDTO.setAdventure(ad.getAdventure());
					adventureDTO.setYcoordinate(yArrayList.get(j));
					adventureDTO.setXcoordinate(xArrayList.get(j));
					list.add(adventureDTO);
				}
			}
		}
		
		this.progressTracker = new ImageView(this);
		this.nextProgressTracker = new ImageView(this);
		
		backgroundLayout = (RelativeLayout) findViewById(R.id.scrolladventure);
		
		options = new BitmapFactory.Options();
		options.inScaled = false;
		
    	// A levelIndex at or past the list size means the last waypoint has been passed, so the
    	// game-end path runs. The list must not be empty here, because the last entry is read.
    	if (levelIndex >= list.size() ) {
    		updateProfileWithGameDetails();
    		animateToEndOfGame(list.get(list.size() - 1)); 
    	} else {
    		
    		// The marker moves from the waypoint at levelIndex - 1 to the one at levelIndex.
    		AdventureDTO previousAdventureDto = list.get(levelIndex - 1);
    		nextAdventureDto =  list.get(levelIndex);
    		progressTracker.setImageDrawable(Constants.loadAsset(this, getFilesDir().getAbsolutePath() + "/worlds/" + nextAdventureDto.getAdventure() + "/progresstracker.png"));
    		progressTracker.setScaleX(1.3f);
    		progressTracker.setScaleY(1.3f);
    		nextProgressTracker.setScaleX(1.3f);
        	nextProgressTracker.setScaleY(1.3f);
        	START_X = 0;
    		// The crop row of the waypoint being entered; backgroundScrollReached compares the
    		// previous waypoint against it.
    		START_Y = (int) nextAdventureDto.getSTART_Y();
    		
       	
    		// Stores the entered adventure's name in Statistics before the animation paths, which
    		// read Statistics.getWorld to find world assets and to save the game.
    		Statistics.saveWorld(nextAdventureDto.getAdventure());
    		
    		// Looping background sound. onStop and onClickMenu pause it, onResume restarts it, and
    		// transitionToNextLevel or onDestroy releases it.
    		player = MediaPlayer.create(this, R.raw.mamandegesound);  
	        player.setLooping(true);
	        player.setVolume(100, 100); 
	        player.start();
    		
	    	// Decodes the world image of the adventure being entered; some paths replace it with
	    	// the previous adventure's image.
	    	SOURCE_BITMAP = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() + "/worlds/" + nextAdventureDto.getAdventure() + "/worlds.png", options);
	    	
	    	// backgroundScrollReached must follow the START_Y assignment above. newAdventureBegins
	    	// sets modLevelIndex, the journey lengths and startedNewAdventure, which saveGameToDb
	    	// and the profile record both use.
	    	boolean backgroundScrollReached = backgroundScrollReached(previousAdventureDto);
	    	boolean newAdventureBegins = newAdventureBegins(previousAdventureDto);
	    	
	    	saveGameToDb(newAdventureBegins);
	    	
	    	// When the launching intent carries fragment=true, the profile upload is skipped on
	    	// this path.
	    	if (!getIntent().getBooleanExtra("fragment", false)) {
	    		updateProfileWithGameDetails();
	    	}
	    			
		   
	    	// Waypoint coordinates are strings in a 480x800 image space; a value that is not
	    	// numeric makes parseFloat throw.
	    	float startXCoordinate = Float.parseFloat(previousAdventureDto.getXcoordinate());
	    	float startYCoordinate = Float.parseFloat(previousAdventureDto.getYcoordinate());
	    	float endXCoordinate = Float.parseFloat(nextAdventureDto.getXcoordinate());
	    	float endYCoordinate = Float.parseFloat(nextAdventureDto.getYcoordinate());
	    	
	    	// If the crop row and the adventure both changed, the transition frame path runs. If
	    	// only the crop row changed, a two-leg scroll runs. Any other case, including a new
	    	// adventure that keeps the same crop row, runs a single move on one crop.
	    	if (backgroundScrollReached && newAdventureBegins) {
	    		
	    		animateInBetweenAdventures(previousAdventureDto, startXCoordinate, startYCoordinate);
	    		
	    	}  else if (backgroundScrollReached && !newAdventureBegins) {
	    		
	    		animateSameAdventureWithBackgroundTransition(previousAdventureDto, startXCoordinate, startYCoordinate, endXCoordinate, endYCoordinate);
	    	
	    	} else {
	    		
	    		animateSameAdventureWithoutBackgroundTransition(startXCoordinate, startYCoordinate, endXCoordinate, endYCoordinate);

	    	}
	    		
    	}
    	
	}


	/**
	 * Sends the pipe-separated game record together with the profile's name, age and language as
	 * query parameters of an asynchronous AQuery request. Nothing is sent when getUserDataString
	 * returns an empty string, meaning there is no Game row. Statistics.getProfile must hold a
	 * numeric id, or parseLong throws.
	 */
	private void updateProfileWithGameDetails() {
		
		Profile playerSelect = Profile.findById(Profile.class, Long.parseLong(Statistics.getProfile()));
		
		String userData = getUserDataString(playerSelect);
		
		Utils.log(userData);
		if (!userData.equalsIgnoreCase("")) {
			
			AQuery aq = new AQuery(this);
			
			String userId = Statistics.getProfile();
			Utils.log("User data: " + userData);
		
			String url = null;
			try {
				JSONObject jsonObject=new JSONObject();
		        jsonObject.put("userid",userId);
		        jsonObject.put("newname",playerSelect.getName());
		        jsonObject.put("age",playerSelect.getAge());
		        jsonObject.put("parentsno",userData);
		        jsonObject.put("language",playerSelect.getLanguage());

		        Map<String, Object> params = new HashMap<String, Object>();
		        params.put("params", jsonObject.toString());
					
			    // The name and the record are URL-encoded because they can hold spaces and '|'
			    // characters; userId, age and language are appended unencoded.
			    url = 
			    		"https://quizapp.example/api/?json=api/update_profile&userid="+userId+"&newname="+URLEncoder.encode(playerSelect.getName(), "UTF-8")+"&age="+playerSelect.getAge()+"&parentsno="+URLEncoder.encode(userData, "UTF-8")+"&language="+playerSelect.getLanguage();
			    
			    // The callback runs later on the UI thread; postProfileResult handles a null JSON
			    // body.
			    aq.ajax(url, JSONObject.class, new  AjaxCallback<JSONObject>() {
				     @Override
				     public void callback(String url, JSONObject json, AjaxStatus status)
				     {
			             Utils.log("URL: " + url);
			             postProfileResult(json);
				     }
				   }
				 );
			} catch (Exception e) {
		        // Any failure while building the request, such as an encoding or JSON error, is
		        // logged and the upload is dropped.
		        Utils.log("Error posting Profile (AdventureStage): "+e.getMessage());
			}
		}
	}

	/**
	 * Treats a reply whose "status" is "ok" (any case) as success and otherwise logs its "error"
	 * field. A null object means no usable reply arrived.
	 */
	private void postProfileResult(JSONObject jsonObject) {
		try 
		{
          
		   if (jsonObject != null){
               String res = jsonObject.optString("status");
               if (res.equalsIgnoreCase("ok")) {
                    Utils.log("Profile has been updated!");
                    Utils.log(jsonObject.toString());
               } else {
            	   Utils.log("Error: " + jsonObject.optString("error"));
               }
          } else {
        	  Utils.log("Can't save Profile now. Try again later");
          }
              
      } catch (Exception e) {
           e.printStackTrace();
      }
	}


	/**
	 * Builds a '|'-separated record from preferences, the current Game row and every GameStats row
	 * of that game. The fields carry no names, so adding or reordering any append shifts every
	 * later field. It returns an empty string when the Game row is missing.
	 */
	private String getUserDataString(Profile playerSelect) {
		
		StringBuilder builder = new StringBuilder();
		
		Game gameScores = Game.findById(Game.class, Long.parseLong(Statistics.getCurrentGameId()));
		// GameStats rows are matched on the game id string held in Statistics.
		List<GameStats> gameStatsArray = Select.from(GameStats.class).where(
                Condition.prop("gameid").eq(Statistics.getCurrentGameId())).list();

		if (gameScores != null) {
			
			//Add whether this user response is paid for or not.
			String playerKeyForCode = playerSelect.getId() + "_RESPONSE_VARIABLE";
			String sessionEndedKey = Statistics.getCurrentGameId() + "_UNPAID_SESSION_ENDED";
			Utils.log("Player key for Code: " + playerKeyForCode);
			String userPaidResponse = Statistics.getUserResponse(playerKeyForCode);
			builder.append(userPaidResponse);
			builder.append("|");
			
			//Add unpaid session ended
			builder.append(Statistics.getUnpaidSessionEnded(sessionEndedKey));
			builder.append("|");
			
			//Add in the game details
			
			builder.append(gameScores.useraccount);
		    builder.append("|");
		    
		    builder.append(gameScores.getId().toString());
		    builder.append("|");
		   
		    builder.append(gameScores.gamestatus);
		    builder.append("|");
		    
		    builder.append(gameScores.currentNumberOfAdventures);
		    builder.append("|");
		   
		    // When a new adventure has just begun, the adventure being entered is reported instead
		    // of the one stored on the Game row.
		    if (startedNewAdventure && nextAdventureDto != null) {
		    	builder.append(nextAdventureDto.getAdventure());
		    	builder.append("|");
		    } else {
		    	builder.append(gameScores.adventure);
		    	builder.append("|");
		    }
		    
		    builder.append(gameScores.currentlevel);
		    builder.append("|");
		    
		    builder.append(gameScores.currentsubject);
		    builder.append("|");
		    
		    builder.append(gameScores.currenttopic);
		    builder.append("|");
		    
		 
		    // For a new adventure the rewards index is reported as 0, followed by true, then
		    // whether the stored journey length is 16. newAdventureBegins has just set that length
		    // to nextJourneyLength, so a next journey of 16 gives "0|true|true|".
		    if (startedNewAdventure) {
		    	 builder.append(0);
		    	 builder.append("|");
		    	 
		    	 builder.append(startedNewAdventure);
		    	 builder.append("|");
		    	 
		    	 if (Statistics.getJourneyLength() == 16) {
		    		 builder.append(true);
		    	 	 builder.append("|");
		    	 } else {
		    		 builder.append(false);
		    	 	 builder.append("|");
		    	 }
		    	
		    } else {
		    	builder.append(gameScores.rewardsIndex);
		    	builder.append("|");
		    	 
		    	builder.append(gameScores.startedNewAdventure);
		    	builder.append("|");
		    	
		    	builder.append(gameScores.loadSpritesAfter16Levels);
		    	builder.append("|");
		    }
		    
		
		    builder.append(gameScores.numberofquestions);
		    builder.append("|");
		    
		  
		    // Purchased items have their spaces removed, and "None" stands in for an empty list so
		    // that the field is never blank.
		    if (Statistics.getListOfPurchasedItems().isEmpty()) {
		    	builder.append("None");
		    	builder.append("|");
		    } else {
		    	builder.append(Statistics.getListOfPurchasedItems().replace(" ", ""));
		    	builder.append("|");
		    }
		   
			// Each stats row adds
			// "topic_subject+adventure/level/score/accuracy/difficulty/subtopicDifficulty/highestDifficulty/freeSpinner|",
			// with the last three values read from preferences keyed by game id and topic id.
			for (GameStats gameStats : gameStatsArray) {
				String keyForCode = gameStats.topicid + "_" + gameStats.subjectid;
				builder.append(keyForCode);
				builder.append("+");
				builder.append(gameStats.adventure);
				builder.append("/");
				builder.append(gameStats.level);
				builder.append("/");
				builder.append(gameStats.levelscores);
				builder.append("/");
				builder.append(gameStats.levelaccuracy);
				builder.append("/");
				builder.append(gameStats.levelDifficulty);
				builder.append("/");
				
				String difficultyKey = gameStats.gameid + "," + gameStats.topicid + ",Difficulty";
				builder.append(Statistics.getSubtopicDifficulty(difficultyKey));
				builder.append("/");
				
				String highestDifficultyLevelReached = gameStats.gameid + "," + gameStats.topicid + ",Highest_Difficulty_Reached";
				builder.append(Statistics.highestDifficultyLevelReached(highestDifficultyLevelReached));
				builder.append("/");
				
				String freeDifficultyKey = gameStats.gameid + "," + gameStats.topicid + ",Free_Difficulty_Spinner";
				builder.append(Statistics.freeDifficultySpinner(freeDifficultyKey));
				builder.append("|");
		    }
			
			//Add in whether adventure has been started
			builder.append(Statistics.hasPlayerStartedNewAdventure(Statistics.getCurrentGameId() + "_NEW_ADVENTURE_STARTED"));
	    	builder.append("|");
	    	
	    	//player special code
		    String specialCodeKey = Statistics.getCurrentGameId() + "_PLAYERS_SPECIAL_CODE";
		    // The special code is the last field and has no trailing '|'; "None" is written when
		    // it is empty.
		    if (Statistics.getPlayerSpecialCode(specialCodeKey).isEmpty()) {
		    	builder.append("None");
		    } else {
		    	builder.append(Statistics.getPlayerSpecialCode(specialCodeKey));
		    }

		    
		    String result = builder.toString();
		    Utils.log("Attempting to store data: " + result);
		    return result;
		 
		} else {
			return "";
		}
	}

	/**
	 * Shows the last waypoint on its own crop for 2 seconds, removes the marker, and after 2 more
	 * seconds moves to the congratulations screen. START_X is not set on this path, so the static
	 * value is used, which is 0 unless it was assigned elsewhere.
	 */
	private void animateToEndOfGame(AdventureDTO lastAdventureDto) {
		
		float start_X = Float.parseFloat(lastAdventureDto.getXcoordinate());
		float start_Y = Float.parseFloat(lastAdventureDto.getYcoordinate());
		
		 SOURCE_BITMAP = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() + "/worlds/"
	    			+ lastAdventureDto.getAdventure() + "/worlds.png", options);
		
		 newBitmap = Bitmap.createBitmap(SOURCE_BITMAP, START_X, (int) lastAdventureDto.getSTART_Y(), SOURCE_BITMAP.getWidth(),
					HEIGHT_PX, null, false);
			BitmapDrawable bmpDraw = new BitmapDrawable(newBitmap);
			
			progressTracker.setImageDrawable(Constants.loadAsset(this, getFilesDir().getAbsolutePath() + "/worlds/" + lastAdventureDto.getAdventure() + "/progresstracker.png"));
			progressTracker.setX(xPosition(start_X));
			progressTracker.setY(yPosition(start_Y));
			progressTracker.setVisibility(View.VISIBLE);
			backgroundLayout.setBackgroundDrawable(bmpDraw);
			
			progressBar.setVisibility(View.INVISIBLE);
	   
			backgroundLayout.addView(progressTracker);
		 
			 new Handler().postDelayed(new Runnable() {
				 
	    		@Override 
	        	public void run() {
	    			
	    			backgroundLayout.removeView(progressTracker);
	    			new Handler().postDelayed(new Runnable() {
	            		@Override 
	                	public void run() {
	            			prepAndRedirectToCongratulationsPage();
	            		}
	    			}, 2000);
	        	}
	        }, 2000);
		 
	}
	
	/**
	 * Marks the game ONGOING with the current adventure-asset count, clears the new-assets flag,
	 * and replaces this screen with CongratulationsActivity.
	 */
	private void prepAndRedirectToCongratulationsPage() {
		Game gameScores = Game.findById(Game.class, Long.parseLong(Statistics.getCurrentGameId()));
	    gameScores.currentNumberOfAdventures = Statistics.getCurrentNumberOfAdventureAssets();
	    gameScores.gamestatus = "ONGOING";
	    gameScores.save();
	    
	    if (Constants.newAdventureAssetsAvailable) {
	    	Constants.newAdventureAssetsAvailable = false;
	    }
	   
	    Intent i = new Intent(AdventureStageActivity.this, CongratulationsActivity.class);
	    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	    finish();
	}
	
	/**
	 * Frees the pixel memory of both bitmaps. Nulling them keeps a later call from recycling the
	 * same bitmap twice.
	 */
	private void recycleBitMapsOnClose() {

		if (SOURCE_BITMAP != null) {
			SOURCE_BITMAP.recycle();
			SOURCE_BITMAP = null;
		}
		
		if (newBitmap != null) {
		 	newBitmap.recycle();
			newBitmap = null;	
		}
	}

	
	/**
	 * nextAdventureDto must be set before this is called.
	 */
	private void saveGameToDb(boolean startedNewAdventure) {
		// Persists the new-adventure flag and the entered adventure so that the Game row is
		// current before getUserDataString reads it.
		Game game = Game.findById(Game.class, Long.parseLong(Statistics.getCurrentGameId()));
    	game.startedNewAdventure = startedNewAdventure;
    	game.adventure = nextAdventureDto.getAdventure();
    	game.save();
		
	}


	/**
	 * Moves the marker in one 2-second linear leg between two waypoints that share a crop row.
	 * setFillAfter keeps the marker at its end point. Converted coordinates are in screen pixels,
	 * for example x 240 becomes 540 on a 1080-pixel-wide screen.
	 */
	private void animateSameAdventureWithoutBackgroundTransition(float start_X,
			float start_Y, float next_X, float next_Y) {
		
		
		
		float startX = xPosition(start_X);
		float startY = yPosition(start_Y);
		float nextX = xPosition(next_X);
		float nextY = yPosition(next_Y);
		
	
		AdventureAnimator animation = new AdventureAnimator(startX, nextX, startY, nextY);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(2000);
		animation.setFillAfter(true);
	        
		progressTracker.startAnimation(animation);
		
		// At position 15 of a 16-level journey the progress bar is hidden, and the end of the
		// animation goes straight to the next level without the progress run.
		if (currentJourneyLength == 16 && modLevelIndex == 15) {
			progressBar.setVisibility(View.GONE);
		}
		 
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				
				if (currentJourneyLength == 16 && modLevelIndex == 15) {
					transitionToNextLevel();
				} else {
					startHeavyProcessing();
				}
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});

		// The crop uses START_Y, which on this path equals the previous waypoint's row, so the
		// background does not scroll.
		newBitmap = Bitmap.createBitmap(SOURCE_BITMAP, START_X, START_Y, SOURCE_BITMAP.getWidth(),
				HEIGHT_PX, null, false);
		BitmapDrawable bmpDraw = new BitmapDrawable(newBitmap);
		backgroundLayout.setBackgroundDrawable(bmpDraw);
		
		// The marker is added to the layout only after its animation is set up; the animation
		// begins when the view is next drawn.
		backgroundLayout.addView(progressTracker);
	}
	
	/**
	 * Two-leg scroll within one adventure. The first leg runs on the old crop from the start point
	 * to half the start's screen y. The second leg runs on the new crop from below the target up
	 * to the target. For example, with previous image y 500, next y 200 and a 1600-pixel screen,
	 * the first leg ends at screen y 500 and the second runs from 1400 to 400.
	 */
	private void animateSameAdventureWithBackgroundTransition(AdventureDTO previousAdventureDto, float start_X, float start_Y, float next_X, float next_Y) {
		
		float startX = xPosition(start_X);
		float startY = yPosition(start_Y);
		float nextX = xPosition(next_X);
		float nextY = startY / 2; 
		
		AdventureAnimator firstAnimationSet = new AdventureAnimator(startX, nextX, startY, nextY);
		firstAnimationSet.setInterpolator(new LinearInterpolator());
		firstAnimationSet.setDuration(2000);
		firstAnimationSet.setFillAfter(true);
	        
		float targetY = yPosition(next_Y);
		// The entry point is the target y plus the previous y in image space, so the marker
		// appears to come from below the new crop.
		float entryY = yPosition(interpolateOldYPosition(start_Y, next_Y)); 
		
		
		secondAnimation = new AdventureAnimator(startX, nextX, entryY, targetY);
		secondAnimation.setInterpolator(new LinearInterpolator());
		secondAnimation.setDuration(2000);
		secondAnimation.setFillAfter(true);
		
		    	
		progressBar.setVisibility(View.INVISIBLE);
	    
	
	    
	    progressTracker.startAnimation(firstAnimationSet);
	    
	  
	    firstAnimationSet.setAnimationListener(new Animation.AnimationListener() {


			@Override
			public void onAnimationEnd(Animation animation) {
        
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
		     
				   // One second into the 2-second first leg, the marker is hidden, the bar is
				   // shown, the entered adventure's world image is decoded, the crop moves to
				   // START_Y, and the second leg begins. The first leg's own end callback does
				   // nothing.
				   new Handler().postDelayed(new Runnable() {
		            	@Override 
		            	public void run() {
		                
		            		progressTracker.setVisibility(View.GONE);
		            		progressTracker.clearAnimation();
		            		progressBar.setVisibility(View.VISIBLE);
		            		 
		            		options = new BitmapFactory.Options();
		            		options.inScaled = false;
		            		 
		            		 String filePath = getFilesDir().getAbsolutePath()
												+ "/worlds/" + nextAdventureDto.getAdventure() + "/worlds.png"; 
		            		 
		            		 SOURCE_BITMAP = BitmapFactory.decodeFile(filePath, options);
		            		
		        		     newBitmap = Bitmap.createBitmap(SOURCE_BITMAP, START_X, START_Y, SOURCE_BITMAP.getWidth(),
		        		    			HEIGHT_PX, null, false);
		        		    	 
		        		     BitmapDrawable bmpDraw = new BitmapDrawable(newBitmap);
		        		     backgroundLayout.setBackgroundDrawable(bmpDraw);
		        		     beginSecondAnimation();
		                }
		            }, 1000);
			}

		});
	    
	    
	    
	    // The initial background uses the previous waypoint's crop row, so the later swap to
	    // START_Y shows as a scroll.
	    newBitmap = Bitmap.createBitmap(SOURCE_BITMAP, START_X, (int) previousAdventureDto.getSTART_Y(), SOURCE_BITMAP.getWidth(),
				HEIGHT_PX, null, false);
		BitmapDrawable bmpDraw = new BitmapDrawable(newBitmap);
	    backgroundLayout.setBackgroundDrawable(bmpDraw);
	   
		backgroundLayout.addView(progressTracker);
      
	}

	
	/**
	 * Starts the second leg with the marker visible again, and begins the progress run when the
	 * leg ends.
	 */
	private void beginSecondAnimation() {
		progressTracker.startAnimation(secondAnimation);
		progressTracker.setVisibility(View.VISIBLE);
		
		secondAnimation.setAnimationListener(new Animation.AnimationListener() {
		
			@Override
			public void onAnimationEnd(Animation animation) {
				 startHeavyProcessing();
				
			}
		
			@Override
			public void onAnimationRepeat(Animation animation) {
		
			}
		
			@Override
			public void onAnimationStart(Animation animation) {
		
			}
		});
	}
	
	/**
	 * Handles the step into a different adventure. If the transition frame was already reached in
	 * this game, for example after leaving and returning, it goes straight there. Otherwise it
	 * shows the previous adventure's last point for 2 seconds, removes the marker, and opens the
	 * frame 2 seconds later.
	 */
	private void animateInBetweenAdventures(AdventureDTO prevAdvDto, float start_X, float start_Y) {
		
		
		if (Statistics.getAdventureTransitionFrameReached(Statistics.getCurrentGameId() + ",Transition_Frame_Reached")) {
			
			loadUpTransitionFrame();
			
		} else  {
			
	    	 
	    	 // Replaces the image decoded in onCreate with the previous adventure's world image,
	    	 // so that its last point is shown first.
	    	 SOURCE_BITMAP = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() + "/worlds/"
	    			+ prevAdvDto.getAdventure() + "/worlds.png", options);
		
			
			 
			
			 newBitmap = Bitmap.createBitmap(SOURCE_BITMAP, START_X, (int) prevAdvDto.getSTART_Y(), SOURCE_BITMAP.getWidth(),
						HEIGHT_PX, null, false);
				BitmapDrawable bmpDraw = new BitmapDrawable(newBitmap);
				
				progressTracker.setImageDrawable(Constants.loadAsset(this, getFilesDir().getAbsolutePath() + "/worlds/" + prevAdvDto.getAdventure() + "/progresstracker.png"));
				progressTracker.setX(xPosition(start_X));
				progressTracker.setY(yPosition(start_Y));
				progressTracker.setVisibility(View.VISIBLE);
				backgroundLayout.setBackgroundDrawable(bmpDraw);
				
				progressBar.setVisibility(View.INVISIBLE);
			   
				backgroundLayout.addView(progressTracker);
			  
				 new Handler().postDelayed(new Runnable() {
					 
		            	@Override 
		            	public void run() {
		            		
		            		backgroundLayout.removeView(progressTracker);
		            		new Handler().postDelayed(new Runnable() {
			            		@Override 
			                	public void run() {
			                		loadUpTransitionFrame();
			                	}
		            		}, 2000);
		                }
			        }, 2000);
			  
		}
		
	}


	/**
	 * Fills in the continue screen before flipping to it so that it appears with its background.
	 * It restarts the sound if it is not playing, and saves the reached flag so that a later
	 * return goes straight to this frame.
	 */
	private void loadUpTransitionFrame() {
		setUpNextLayoutForTransition();
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
    	
    	Animation in = AnimationUtils.loadAnimation(this,R.anim.fadein);
        Animation out = AnimationUtils.loadAnimation(this,R.anim.fadeout);
    		             
    	flipper.setInAnimation(in);
    	flipper.setOutAnimation(out);
		
		flipper.showNext();
		
		if (player != null && !player.isPlaying()) {
			player.start();
			player.setLooping(true);
		}
          
		transitionFrameReached(true);
	}

	/**
	 * A language of "SWA" (any case) selects levelhome_swa.png and the "Endelea" button text; any
	 * other language uses levelhome.png and the layout's text.
	 */
	private void setUpNextLayoutForTransition() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.continueAdventureScreen);
		String filePath;
		
		if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
			filePath = getFilesDir().getAbsolutePath() + "/worlds/" + Statistics.getWorld() + "/levelhome_swa.png"; 
		} else {
			filePath = getFilesDir().getAbsolutePath() + "/worlds/" + Statistics.getWorld() + "/levelhome.png"; 
		}
		Utils.log("FILE PATH: " + filePath);
		linearLayout.setBackground(Constants.loadAsset(this, filePath));
		
		Button btnNext = (Button) findViewById(R.id.btnnext);
		if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
			btnNext.setText("Endelea");
		}
		
	}

	/**
	 * The flag is stored per game under the game id plus ",Transition_Frame_Reached".
	 */
	private void transitionFrameReached(boolean reached) {
		Statistics.setAdventureTransitionFrameReached(Statistics.getCurrentGameId() + ",Transition_Frame_Reached", reached);
	}

	/**
	 * Pauses the sound before BaseActivity's menu opens; onResume starts it again.
	 */
	public void onClickMenu(View view) {
		if (player!= null) {
			player.pause();
		}
		super.openMenu("AdventureStageActivity");
	}
	
	
	/**
	 * Click handler on the continue screen: it prepares the new adventure's map, then flips the
	 * ViewFlipper back to the map view.
	 */
	public void onClickStartAdventure(View view) {
		loadUpNextAdventure();
	
    	flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		flipper.showPrevious();
  
	}
	
	/**
	 * Returns the largest power of two that keeps both half-dimensions at or above the requested
	 * size. For example, a 1920x960 image requested at 800x480 gives 2, because 960/2 = 480 is
	 * below 800 and the doubling stops there.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	
	/**
	 * Decodes twice: the first pass reads only the dimensions, and the second decodes pixels at
	 * the computed sample size.
	 */
	public Bitmap decodeSampledBitmapFromResource(String filePath, int reqWidth,
			int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}


	/**
	 * Prepares the map for the first level of a new adventure. It decodes that adventure's world
	 * image, places the hidden nextProgressTracker at the target waypoint, and shows the bar.
	 * After 1.5 seconds it reveals the marker, starts the progress run and clears the transition
	 * flag, so that a later return no longer opens the frame.
	 */
	private void loadUpNextAdventure() {
		
		 if (options == null) {
			options = new BitmapFactory.Options();
			options.inScaled = false;
		 }
		
		 SOURCE_BITMAP = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() + "/worlds/"
					+ nextAdventureDto.getAdventure() + "/worlds.png", options);
		 
		 nextProgressTracker.setImageDrawable(Constants.loadAsset(this, getFilesDir().getAbsolutePath() + "/worlds/" + nextAdventureDto.getAdventure() + "/progresstracker.png"));
		 
		 float next_X =  Float.parseFloat(nextAdventureDto.getXcoordinate());
	     float next_Y = Float.parseFloat(nextAdventureDto.getYcoordinate());
	     
	     float xPosition = xPosition(next_X);
	     float yPosition = yPosition(next_Y);
	    
	     
	     nextProgressTracker.setX(xPosition);
	     nextProgressTracker.setY(yPosition);
	     nextProgressTracker.setVisibility(View.INVISIBLE);
	     
		 newBitmap = Bitmap.createBitmap(SOURCE_BITMAP, START_X, START_Y, SOURCE_BITMAP.getWidth(),
					HEIGHT_PX, null, false);
			BitmapDrawable bmpDraw = new BitmapDrawable(newBitmap);
			backgroundLayout.setBackgroundDrawable(bmpDraw);
		
			progressBar.setVisibility(View.VISIBLE);
			backgroundLayout.addView(nextProgressTracker);
			
			
			handler.postDelayed(new Runnable() {
		        @Override
		        public void run() {
		        	nextProgressTracker.setVisibility(View.VISIBLE);
		        	startHeavyProcessing();
		        	transitionFrameReached(false);
		        	
		        }
		    }, 1500);
		    
	     
	}


	/**
	 * The crop row has changed when the previous waypoint's start row, truncated to int, differs
	 * from START_Y.
	 */
	private boolean backgroundScrollReached(AdventureDTO previousAdventureDto) {
		return ((int) previousAdventureDto.getSTART_Y() != START_Y);
	}


	/**
	 * Sets modLevelIndex and the journey lengths, and stores the current length in Statistics.
	 * When the adventure name differs (case-insensitively), it switches the stored length to the
	 * next journey's and sets startedNewAdventure. Callers rely on these side effects as well as
	 * the return value.
	 */
	private boolean newAdventureBegins(AdventureDTO previousAdventureDto) {
		modLevelIndex = levelIndexWithinJourney();
		initializeCurrentJourneyLength();
		Statistics.setJourneyLength(currentJourneyLength);
		if (previousAdventureDto.getAdventure().equalsIgnoreCase(nextAdventureDto.getAdventure())) {
			return false;
		} 
		updateNextJourneyLength();
		startedNewAdventure = true;
		Statistics.setJourneyLength(nextJourneyLength);
		return true;
	}


	/**
	 * From the last entry of the array, lengths wrap to the first two entries, so the journeys
	 * repeat from the start.
	 */
	private void updateNextJourneyLength() {
		
		// An empty array leaves both lengths unchanged and logs instead. When the array wraps,
		// index 1 is read, so it needs at least two entries; currentJourneyIndex itself is not
		// advanced here.
		int journeyLengthArraySize = adventuresLengthArray.size();
		
		if (journeyLengthArraySize != 0) {
			
			if (currentJourneyIndex + 1 >= journeyLengthArraySize) {
				currentJourneyLength = Integer.parseInt(adventuresLengthArray.get(0));
				nextJourneyLength = Integer.parseInt(adventuresLengthArray.get(1));
			}  else {
				nextJourneyLength = Integer.parseInt(adventuresLengthArray.get(currentJourneyIndex + 1));
			}
			
		} else {
			Utils.log("COULD NOT STORE THE JOURNEY LENGTH ARRAY TO PREFERENCES FILE /// FILE ABSENT");
		}
	}
	
	/**
	 * Reads the length at currentJourneyIndex, and the following entry as the next length, or 0
	 * when this is the last entry. For example, ["16","12"] at index 1 gives current 12 and next
	 * 0.
	 */
	private void initializeCurrentJourneyLength() {
		
		if (adventuresLengthArray.size() != 0) {
			currentJourneyLength = Integer.parseInt(adventuresLengthArray.get(currentJourneyIndex));
			
			if (currentJourneyIndex + 1 < adventuresLengthArray.size()) {
				nextJourneyLength = Integer.parseInt(adventuresLengthArray.get(currentJourneyIndex + 1));
			} else {
				nextJourneyLength = 0;
			}
			
		} else {
			Utils.log("COULD NOT STORE THE JOURNEY LENGTH ARRAY TO PREFERENCES FILE /// FILE ABSENT");
		}
	}

	/**
	 * Sets levelIndex to the saved currentlevel - 1, then subtracts journey lengths in turn until
	 * the remainder is 0 or less, and returns that journey's index; it returns the last index if
	 * the remainder never drops that far. For example, lengths [16,12] and currentlevel 20 give
	 * 19, then 3, then -9, so the result is 1.
	 */
	private int retrieveIndexFromLevelIndex() {
		
		Game gameScores = Game.findById(Game.class, Long.parseLong(Statistics.getCurrentGameId()));
		levelIndex = gameScores.currentlevel - 1;
		int currentIndex = levelIndex;
		Utils.log("CURRENT LEVEL = " + levelIndex);
		int validIndex = 0;
		for (int i = 0; i < adventuresLengthArray.size(); i++) {
			
			currentIndex -= Integer.parseInt(adventuresLengthArray.get(i));
			
			if (currentIndex <= 0) {
				validIndex = i;
				break;
			} else {
				validIndex = i;
			}
		}
		return validIndex;
	}
	
	/**
	 * Adds the previous y to the target y; when levelIndex is 0 it adds 100 instead. For example,
	 * previous 500 and target 200 give 700.
	 */
	private float interpolateOldYPosition(float prevYPosition, float currentYPosition) {
		
		float gapYPos = levelIndex - 1 < 0 ? 100 : prevYPosition;
		
		return currentYPosition + gapYPos;
	}
    
	/**
	 * Runs the simulated progress; its completion calls transitionToNextLevel.
	 */
	private void startHeavyProcessing() {
	
		new LongOperation().execute("");
		
	}
	
	/**
	 * Fakes loading progress. doInBackground starts 12 threads 300 ms apart, about 3.6 seconds in
	 * all, and each thread raises the shared counter by 1 every 300 ms until it reaches 300,
	 * posting the value to the bar. The task finishes after the 12 starts, not when the counter
	 * reaches 300, so threads may still run after the next level starts. Its string result is
	 * ignored.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			loadingStarted = true;
		
			progressStatus = 0;
			for (int i = 0; i < 12; i++) {
				try {
					new Thread(new Runnable() {
						public void run() {
							while (progressStatus < 300) {
								progressStatus += 1;
								// Update the progress bar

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
				} catch (InterruptedException e) {
					Thread.interrupted();
				}

			}
			
			loadingStarted = false;

			return "whatever result you have";
		}

		@Override
		protected void onPostExecute(String result) {
			
			// Runs on the UI thread after the background loop returns.
			transitionToNextLevel();

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

	}
	
	/**
	 * Pauses rather than releases the sound, so onResume can restart the same player.
	 */
	@Override
    protected void onStop()
    {
		
		if (player != null) {
			player.pause();
		}
	   super.onStop();              
    }
	
	@Override
    protected void onDestroy()
    {
		// Bitmaps and the player are freed after the superclass teardown; the player may already
		// be null if transitionToNextLevel released it.
		super.onDestroy();
		
		recycleBitMapsOnClose();
		if (player != null) {
		    player.stop();
		    player.release();
		    player = null;
		}
     
    }
	
	@Override
    protected void onResume()
    {
		if (player != null) {
			player.start();
		}
		
		super.onResume();              
    }
	
	@Override
    public void onBackPressed() {
		     
		// Back presses are ignored during the progress run, and super is not called, so back never
		// closes this screen directly. A second press within 5 seconds of the first clears the
		// task and opens ProfilesActivity. The toast text is English for "ENG" and the alternate
		// message for any other language.
		if (!loadingStarted) {
			// Back pressed twice: go to the profiles screen
			   if (backPressedOnce) {
			       Intent i = new Intent(AdventureStageActivity.this, ProfilesActivity.class);
			       i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			       i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			       overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			       startActivity(i);
			       finish();
			   } else {
				   String message = Statistics.getLanguage().equalsIgnoreCase("ENG") ? "Click Back again to go to Profiles" : "Bonyeza tena urudi kwenye ukurasa wa kwanza";
				   Toast.makeText(AdventureStageActivity.this, message, Toast.LENGTH_LONG).show();
			       backPressedOnce = true;
			
				   handler.postDelayed(new Runnable() {
				
				        @Override
				        public void run() {
				            backPressedOnce = false;
				        }
				   }, 5000);
			} 
		     
		}
	}
	
	/**
	 * Releases the sound, advances levelIndex and modLevelIndex, and saves rewards, adventure and
	 * level to the Game row. It then starts GameActivity with the level, score, question index,
	 * rewards index and 16-level flag as extras. Values passed in by the launching intent take
	 * priority over those stored on the Game row.
	 */
	private void transitionToNextLevel() {
		
		try {
			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
				player.release();
				player = null;
			}
			
			levelIndex++;
			
	
			// On a 16-level journey, position 16 wraps to 1; every other position just increments,
			// so 15 becomes 16.
			if (currentJourneyLength == 16 && (currentJourneyLength == modLevelIndex)) {
				modLevelIndex = 1;
			} else {
				modLevelIndex++;
			}
			
	
			// Positions 1, 4, 7, 10, 13 and 16 clear skipSubtopicDialogueLoad, once every three
			// levels.
			if ((modLevelIndex % 3) == 1) {
				updateSubtopicChangedBoolInDb();
			}
			
			Intent i = new Intent(AdventureStageActivity.this, GameActivity.class);
			
			Game gameScores = Game.findById(Game.class, Long.parseLong(Statistics.getCurrentGameId()));
			
			// Reads the journey length that newAdventureBegins stored, which is the next journey's
			// length after a new adventure begins.
			if (Statistics.getJourneyLength() == 16) {
				i.putExtra("loadSpritesAfter16Levels", true);
				gameScores.loadSpritesAfter16Levels = true;
			} else {
				i.putExtra("loadSpritesAfter16Levels", false);
				gameScores.loadSpritesAfter16Levels = false;
			}
			
	
			
	
			
			i.putExtra("levelIndex", levelIndex);
			Utils.log("CURRENT LEVEL INDEX: " + levelIndex);
			
			if (this.getIntent().hasExtra("score")) {
				double score = this.getIntent().getExtras().getDouble("score");
				i.putExtra("score", score);
			} else {
				i.putExtra("score", gameScores.currentscore);
			}
			
			if (this.getIntent().hasExtra("questionIndex")) {
				int questionIndex = this.getIntent().getExtras().getInt("questionIndex");
				i.putExtra("questionIndex", questionIndex);
			} else {
				i.putExtra("questionIndex", gameScores.lastquestionindex);
			}
	
			i.putExtra("startedNewAdventure", startedNewAdventure);
			
			
			i.putExtra("nextGameActivity", true);
			
			int rewardsIndexValue;
			if (this.getIntent().hasExtra("rewardsIndex")) {
				rewardsIndexValue = this.getIntent().getExtras().getInt("rewardsIndex");
			} else  {
				rewardsIndexValue = gameScores.rewardsIndex;
			}
			
			
			
			// Every branch writes the same adventure and level; only a rewards index above 5
			// changes the stored value, resetting it to 0.
			if (rewardsIndexValue == 5 && currentJourneyLength == 16) {
				gameScores.rewardsIndex = rewardsIndexValue;
				i.putExtra("rewardsIndex", rewardsIndexValue);
				i.putExtra("levelIndex", levelIndex);
				
				gameScores.adventure = Statistics.getWorld();
				gameScores.currentlevel = levelIndex;
				
			} else if (rewardsIndexValue > 5) { //Reset the rewardsIndex
				gameScores.rewardsIndex = 0;
				i.putExtra("rewardsIndex", 0);
				i.putExtra("levelIndex", levelIndex);
				
				gameScores.adventure = Statistics.getWorld();
				gameScores.currentlevel = levelIndex;
			} else {
				gameScores.rewardsIndex = rewardsIndexValue;
				i.putExtra("levelIndex", levelIndex);
				i.putExtra("rewardsIndex", rewardsIndexValue);
				 
				gameScores.adventure = Statistics.getWorld();
				gameScores.currentlevel = levelIndex;
			}
			
		
			gameScores.save();
			
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		} catch (Exception e) {
			
		}
		    
	}

	/**
	 * Subtracts journey lengths from levelIndex until the remainder is 0 or less, then adds the
	 * last length back to get the position in that journey. For example, [16,12] with levelIndex
	 * 20 gives 4, and levelIndex 16 gives 16. It returns 1 when the array is empty or levelIndex
	 * exceeds the total.
	 */
	private int levelIndexWithinJourney() {
		int levelIndex = this.levelIndex;
		int newLevelIndex = 1;
		for (int i = 0; i < adventuresLengthArray.size(); i++) {
			levelIndex -= Integer.parseInt(adventuresLengthArray.get(i));
			if (levelIndex <= 0) {
				levelIndex += Integer.parseInt(adventuresLengthArray.get(i));
				newLevelIndex = levelIndex;
				break;
			}
		}
		
		return newLevelIndex;
	}

	private void updateSubtopicChangedBoolInDb() {
		Game gameScores = Game.findById(Game.class, Long.parseLong(Statistics.getCurrentGameId()));
		gameScores.skipSubtopicDialogueLoad = false;
		gameScores.save();
	}

	/**
	 * Maps an x value in the 480-pixel-wide image to screen pixels by proportion; x 240 on a
	 * 1080-pixel-wide screen gives 540.
	 */
	public float xPosition(float imageX) {
		// 480px x 800px image
		 float percent = 100 * (imageX / 480);
		 DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
	     int screenWidth = displayMetrics.widthPixels;
		 return (percent * screenWidth) / 100;
	}
	
	/**
	 * Maps a y value in the 800-pixel-high image to screen pixels; y 400 on a 1600-pixel-high
	 * screen gives 800.
	 */
	public float yPosition(float imageY) {
		// 480px x 800px image
		float percent = 100 * (imageY / 800);
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
   		int screenHeight = displayMetrics.heightPixels;
		return (percent * screenHeight) / 100;
	}
	
	/**
	 * Drops the first and last characters, the brackets, and splits on commas, so "[16, 12]"
	 * becomes ["16","12"] and "[]" becomes an empty list. The input must have at least two
	 * characters, and only one empty entry is removed.
	 */
	private ArrayList<String> convertStringToArrayList(String array) {
		
		 
		 String newArray = array.substring(1,array.length()-1);
	     String[] items = newArray.split("\\s*,\\s*");
	     ArrayList<String> list = new ArrayList<String>(Arrays.asList(items));
	     
	     if (list.contains("")) {
	    	 list.remove("");
	     }
	        
	     return list;
	}
	
    
	

}
