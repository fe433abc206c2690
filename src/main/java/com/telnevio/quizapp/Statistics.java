/*
 * Keeps the player's profile, game progress, download state, purchases and screen size in the
 * app's key-value preferences through the static Prefs store, with one setter and one getter per
 * value, and sends the push token to the server. Each getter returns a fixed default, or a value
 * from Utils, when its key was never written, so reads before the first write still return a
 * value. Several pairs take their key from the caller and use it unchanged, so those entries share
 * one namespace with each other and with the fixed keys. submitToken reads the stored parent code
 * and push token, so setFCMToken and saveParentCode must run before it for the request to carry
 * those values.
 */
package com.telnevio.quizapp;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pixplicity.easyprefs.library.Prefs;

import java.net.URLEncoder;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds no state of its own; every method is static and goes through the shared Prefs store, so a
 * value written from one screen is what any other screen reads back.
 */
public class Statistics {

    /**
     * Returns 0 until setJourneyLength has stored a value.
     */
    public static int getJourneyLength() {
        return Prefs.getInt("currentJourneyLength", 0);
    }

    public static void setJourneyLength(int journeyLength) {
        Prefs.putInt("currentJourneyLength", journeyLength);
    }

    /**
     * The list arrives as one string the caller has already serialised; it is stored and returned
     * unchanged, and "" is returned when nothing was stored.
     */
    public static void storeJourneysLengthArray(String journeysLengthArray) {
        Prefs.putString("journeysLengthArray", journeysLengthArray);
    }
    public static String getJourneysLengthArray() {
        return Prefs.getString("journeysLengthArray", "");
    }

    public static void setFirstTimeRun(boolean firsttimerun) {
        Prefs.putBoolean("firsttimerun", firsttimerun);
    }
    /**
     * Defaults to true, so a fresh install reads as a first run until setFirstTimeRun(false) has
     * been stored.
     */
    public static boolean isFirstTimeRun() {
        return Prefs.getBoolean("firsttimerun", true);
    }

    public static void setContinuingGame(boolean continuingGame) {
        Prefs.putBoolean("continuingGame", continuingGame);
    }
    public static boolean isContinuingGame(boolean continuing) {
        // The result comes only from the stored flag, which reads as true when never set.
        return Prefs.getBoolean("continuingGame", true);
    }

    /**
     * Only stores the token locally; the server receives it when submitToken is called later.
     */
    public static void setFCMToken(String token) {
        Utils.log("Intialising FCM ........");
        Prefs.putString("gcm_token", token);
    }

    /**
     * The request is sent asynchronously. The outer catch only sees exceptions thrown while
     * building or queueing it. Failures reported through AjaxStatus reach the callback instead,
     * which logs them; nothing resends the token.
     */
    public static void submitToken(Context context) {

        // The AQuery instance is bound to the given context and used for this one request only.
        final AQuery aq = new AQuery(context);
        try {
            Utils.log("Sending FCM id ........");
            // Both query values are URL-encoded as UTF-8, so a token such as "a b/c" is sent as
            // "a+b%2Fc". encode declares a checked UnsupportedEncodingException, which the outer
            // try must handle. A null parent code would throw here and be logged by the outer
            // catch.
            String url = "https://quizapp.example/api/?json=api/update_pushid&userid="+URLEncoder.encode(getParentCode(), "UTF-8")+"&token="+ URLEncoder.encode(getFCMToken(), "UTF-8");
            // Passing JSONObject.class makes AQuery parse the response body as JSON before the
            // callback runs.
            aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    // Runs later, after the server replies or the request fails, and not on the
                    // caller's stack.
                    Utils.log("URL: "+url);
                    // object can be null, as on a failed request. optString returns "" for a
                    // missing status, so a reply such as {"error":1} is logged as not sent.
                    try {
                        // "sent" only when the server answered ok; a failed upload is logged as such.
                        if (object != null && object.optString("status").equalsIgnoreCase("ok"))
                            Utils.log("FCM id sent........");
                        else
                            Utils.log("FCM id not sent: " + status.getCode() + " " + status.getMessage());

                    } catch (Exception e) {
                        // Keeps any exception raised while inspecting the reply inside the
                        // callback.
                        e.printStackTrace();
                    }
                }
            }); //End of AQuery ajax
        } catch (Exception e) {
            Utils.log("Error posting Profile: " + e.getMessage());
        }
    }

    public static String getFCMToken() {
        // "" when no token has been stored; submitToken then sends an empty token value.
        return Prefs.getString("gcm_token", "");
    }

    public static void saveAgeId(long ageId) {
        Prefs.putLong("ageId", ageId);
    }
    public static long getAgeId() {
        // 0 means no age id has been stored.
        return Prefs.getLong("ageId", 0l);
    }

    public static void saveName(String name) {
        Prefs.putString("name", name);
    }
    public static String getName() {
        // When "name" was never written, the default comes from Utils.getName(). That call runs on
        // every read, even when a value is stored, because Java evaluates the argument first.
        return Prefs.getString("name", Utils.getName());
    }

    public static void saveLanguage(String language) {
        Prefs.putString("language", language);
    }
    public static String getLanguage() {
        // Also falls back to Utils.getName() when "language" is unset.
        return Prefs.getString("language", Utils.getName());
    }

    public static void setAvatarCreation(boolean isAvatarCreation) {
        Prefs.putBoolean("avatarcreation", isAvatarCreation);
    }
    public static boolean getAvatarCreationStatus() {
        // false until setAvatarCreation(true) has been stored.
        return Prefs.getBoolean("avatarcreation", false);
    }

    public static void saveSubject(String subject) {
        Prefs.putString("subject", subject);
    }
    public static String getSubject() {
        return Prefs.getString("subject", Utils.getName());
    }

    public static void saveSubtopic(String subtopic) {
        Prefs.putString("subtopic", subtopic);
    }
    public static String getSubtopic() {
        return Prefs.getString("subtopic", Utils.getName());
    }

    public static void saveProfile(String profile) {
        Prefs.putString("profile", profile);
    }
    public static String getProfile() {
        // Falls back to Utils.getProfile() when unset.
        return Prefs.getString("profile", Utils.getProfile());
    }

    public static void saveAge(String age) {
        Prefs.putString("age", age);
    }
    public static String getAge() {
        // Falls back to Utils.getAge() when unset.
        return Prefs.getString("age", Utils.getAge());
    }

    public static void savePhoneNumber(String phoneNumber) {
        Prefs.putString("phoneNumber", phoneNumber);
    }
    public static String getPhoneNumber() {
        // Falls back to Utils.getPhonenumber() when unset.
        return Prefs.getString("phoneNumber", Utils.getPhonenumber());
    }


    /**
     * The question text itself is the key, so each distinct question keeps one response and saving
     * it again replaces the old one.
     */
    public static void saveSampleQuestionResponse(String question, String response) {
        Prefs.putString(question, response);
    }

    public static String getSampleQuestionResponse(String question) {
        // "" when the question was never answered.
        return Prefs.getString(question, "");
    }


    public static void saveActivity(String activity) {
        Prefs.putString("ACTIVITY", activity);
    }
    public static String getActivity() {
        // Falls back to Utils.getPhonenumber() when "ACTIVITY" is unset.
        return Prefs.getString("ACTIVITY", Utils.getPhonenumber());
    }

    public static void saveParentCode(String parentCode) {
        // Stored under the key "email", which getParentCode reads; submitToken sends this value as
        // the userid parameter.
        Prefs.putString("email", parentCode);
    }
    public static String getParentCode() {
        // Falls back to Utils.getEmail() when "email" is unset.
        return Prefs.getString("email", Utils.getEmail());
    }

    public static void saveWorld(String world) {
        Prefs.putString("world", world);
    }
    public static String getWorld() {
        // Falls back to Utils.getEmail() when "world" is unset.
        return Prefs.getString("world", Utils.getEmail());
    }

    public static void saveGender(String gender) {
        Prefs.putString("gender", gender);
    }
    public static String getGender() {
        // Falls back to Utils.getEmail() when "gender" is unset.
        return Prefs.getString("gender", Utils.getEmail());
    }

    public static void saveFailedQuestionIndices(Set<String> questions) {
        // Stored as a string set under "level1Questions", so callers must convert indices to and
        // from text.
        Prefs.putStringSet("level1Questions", questions);
    }
    public static Set<String> getFailedQuestionIndices() {
        // When nothing is stored, the default set comes from Utils.getQuestionSet().
        return Prefs.getStringSet("level1Questions", Utils.getQuestionSet());
    }

    public static void saveCurrentGameId(String gameId) {
        Prefs.putString("gameId", gameId);
    }
    public static String getCurrentGameId() {
        // Falls back to Utils.getEmail() when "gameId" is unset.
        return Prefs.getString("gameId", Utils.getEmail());
    }

    public static void saveCurrentQuestionIndexId(int currentQuestionIndex) {
        Prefs.putInt("currentquestionindex", currentQuestionIndex);
    }
    public static int getCurrentQuestionIndex() {
        // 0 until an index has been saved.
        return Prefs.getInt("currentquestionindex", 0);
    }

    public static void saveCurrentLevel(int level) {
        Prefs.putInt("currentLevel", level);
    }
    public static int getCurrentLevel() {
        // 0 until a level has been saved.
        return Prefs.getInt("currentLevel", 0);
    }

    public static void saveCurrentQuestionCount(int currentQuestionCount) {
        Prefs.putInt("currentquestioncount", currentQuestionCount);
    }
    public static int getCurrentQuestionCount() {
        // 0 until a count has been saved.
        return Prefs.getInt("currentquestioncount", 0);
    }

    public static void saveLastScore(int lastScore) {
        Prefs.putInt("lastScore", lastScore);
    }
    public static int getLastScore() {
        // 0 until a score has been saved.
        return Prefs.getInt("lastScore", 0);
    }

    public static void saveAvatar(String avatar) {
        Prefs.putString("avatar", avatar);
    }
    public static String getAvatar() {
        // "" when no avatar has been chosen.
        return Prefs.getString("avatar", "");
    }

    public static void saveQuestionsAsked(String questions, String savedQuestions) {
        // The caller supplies the key, so several question lists can be kept side by side under
        // different names.
        Prefs.putString(questions, savedQuestions);
    }
    public static String getQuestionsAsked(String questions) {
        return Prefs.getString(questions, "");
    }


    //saves the current difficulty of each subtopic.
    public static void setSubtopicDifficulty(String currentSubtopic, String difficulty) {
        // The subtopic name is used as the key with no prefix; any other method here given the
        // same string as its key reads or writes that same entry.
        Prefs.putString(currentSubtopic, difficulty);
    }

    public static String getSubtopicDifficulty(String currentSubtopic) {
        // "Easy" when no difficulty has been stored for this subtopic.
        return Prefs.getString(currentSubtopic, "Easy");
    }

    //stores the difficulty change level scores of each subtopic
    public static void storeDifficultyChangeLevelScores(String currentSubtopic, String difficultyChangeLevelScore) {
        // Also keyed by the bare subtopic name, with the scores kept as one caller-serialised
        // string.
        Prefs.putString(currentSubtopic, difficultyChangeLevelScore);
    }

    public static String getDifficultyChangeLevelScores(String currentSubtopic) {
        // "" when no scores have been stored.
        return Prefs.getString(currentSubtopic, "");
    }



    public static void setAllTopicsDownloadedBool(boolean answer) {
        // Fixed key, shared app-wide rather than per subject.
        Prefs.putBoolean("LOAD_ALL_TOPICS", answer);
    }

    public static boolean hasAllTopicsBeenLoaded() {
        return Prefs.getBoolean("LOAD_ALL_TOPICS", false);
    }

    //stores whether the highest difficulty level has been played.
    public static void setHighestDifficultyLevelReached(String subject, boolean highestLevelReached) {
        // The subject string itself is the key.
        Prefs.putBoolean(subject, highestLevelReached);
    }

    public static boolean highestDifficultyLevelReached(String subject) {
        // false until set for this subject.
        return Prefs.getBoolean(subject, false);
    }

    public static void setFreeDifficultySpinner(String currentSubtopic, boolean answer) {
        // Keyed by the bare subtopic name, like the other per-subtopic values.
        Prefs.putBoolean(currentSubtopic, answer);
    }

    public static boolean freeDifficultySpinner(String currentSubtopic) {
        // false until set for this subtopic.
        return Prefs.getBoolean(currentSubtopic, false);
    }

    public static void storeListOfEmptySubtopics(String emptySubtopicsList) {
        // Caller-serialised list, stored as one string.
        Prefs.putString("Empty_Subtopics_List", emptySubtopicsList);
    }

    public static String getListOfEmptySubtopics() {
        // "" when no list has been stored.
        return Prefs.getString("Empty_Subtopics_List", "");
    }

    public static void storeListOfEmptySubjects(String emptySubjectsList) {
        // Caller-serialised list, stored as one string.
        Prefs.putString("Empty_Subjects_List", emptySubjectsList);
    }

    public static String getListOfEmptySubjects() {
        // "" when no list has been stored.
        return Prefs.getString("Empty_Subjects_List", "");
    }

    public static void setAdventureTransitionFrameReached(String currentSubject, boolean boolValue) {
        // Keyed by the bare subject name.
        Prefs.putBoolean(currentSubject, boolValue);
    }

    public static boolean getAdventureTransitionFrameReached(String currentSubject) {
        // false until set for this subject.
        return Prefs.getBoolean(currentSubject, false);
    }

    public static void setNewGameActivityBegan(boolean isReached) {
        Prefs.putBoolean("NEW_GAME_ACTIVITY_BEGAN", isReached);
    }

    public static boolean hasNewGameActivityBegan() {
        // false until setNewGameActivityBegan(true) has been stored.
        return Prefs.getBoolean("NEW_GAME_ACTIVITY_BEGAN", false);
    }

    public static boolean hasFirstStageOfDownloadsEnded() {
        // false until setFirstDownloadStageDone(true) has been stored.
        return Prefs.getBoolean("First_Topics_Download_Done", false);
    }

    public static void setFirstDownloadStageDone(boolean firstStageDownloadDone) {
        Prefs.putBoolean("First_Topics_Download_Done", firstStageDownloadDone);
    }

    public static void saveLoadedSubjectsList(String loadedSubjectsList) {
        Prefs.putString("LOADED_SUBJECTS_LIST", loadedSubjectsList);
    }
    public static String getLoadedListOfSubjects() {
        // "" when no list has been saved.
        return Prefs.getString("LOADED_SUBJECTS_LIST", "");
    }

    public static void storeCurrentNumberOfAdventureAssets(int currentNumberOfAssets) {
        Prefs.putInt("CURRENT_NUMBER_OF_ASSETS", currentNumberOfAssets);
    }

    public static int getCurrentNumberOfAdventureAssets() {
        // 0 until a count has been stored.
        return Prefs.getInt("CURRENT_NUMBER_OF_ASSETS", 0);
    }

    public static void storeListOfPurchasedItems(String listOfPurchasedItems) {
        Prefs.putString("PURCHASED_ITEMS", listOfPurchasedItems);
    }

    public static String getListOfPurchasedItems() {
        // "" when nothing has been purchased or stored.
        return Prefs.getString("PURCHASED_ITEMS", "");
    }

    public static void paymentRenewed(boolean renewedBool) {
        Prefs.putBoolean("PAYMENT_RENEWED", renewedBool);
    }

    public static boolean isPaymentRenewed() {
        // Reads true when nothing was stored, so an install that never called paymentRenewed
        // counts as renewed.
        return Prefs.getBoolean("PAYMENT_RENEWED", true);
    }

    public static void savePlayerSpecialCode(String playerSpecialCodeKey, String playerSpecialCode) {
        // The key comes from the caller, so each player can keep a separate code.
        Prefs.putString(playerSpecialCodeKey, playerSpecialCode);
    }

    public static String getPlayerSpecialCode(String playerSpecialCodeKey) {
        return Prefs.getString(playerSpecialCodeKey, "");
    }

    public static void savePlayerStartedNewAdventure(String startedNewAdventureKey, boolean startedNewAdventure) {
        Prefs.putBoolean(startedNewAdventureKey, startedNewAdventure);
    }

    public static boolean hasPlayerStartedNewAdventure(String startedNewAdventureKey) {
        // false when this key was never written.
        return Prefs.getBoolean(startedNewAdventureKey, false);
    }

    public static void saveUserResponse(String userResponseKey, String userResponse) {
        // The caller chooses the key, so each response is stored under its own name.
        Prefs.putString(userResponseKey, userResponse);
    }

    public static String getUserResponse(String userResponseKey) {
        // "" when no response is stored under the key.
        return Prefs.getString(userResponseKey, "");
    }

    public static void setUnpaidSessionEnded(String unpaidSessionEndedKey, boolean sessionEndedBool) {
        Prefs.putBoolean(unpaidSessionEndedKey, sessionEndedBool);
    }

    public static boolean getUnpaidSessionEnded(String unpaidSessionEndedKey) {
        // false when this key was never written.
        return Prefs.getBoolean(unpaidSessionEndedKey, false);
    }

    public static void storeScreenWidth(int screenWidth) {
        Prefs.putInt("SCREEN_WIDTH", screenWidth);
    }

    public static void storeScreenHeight(int screenHeight) {
        Prefs.putInt("SCREEN_HEIGHT", screenHeight);
    }

    public static int getScreenWidth() {
        // -1 means the width was never stored; callers can test for it before using the value.
        return Prefs.getInt("SCREEN_WIDTH", -1);
    }

    public static int getScreenHeight() {
        // -1 means the height was never stored, as with the width.
        return Prefs.getInt("SCREEN_HEIGHT", -1);
    }
}
