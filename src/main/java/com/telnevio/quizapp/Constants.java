package com.telnevio.quizapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.GameStats;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Download state shared between the services and the screens, and small helpers.
 */
public class Constants {

    /**
     * Written by the download services and polled by ProfilesActivity and CongratulationsActivity
     * from other threads, hence volatile.
     */
    public static volatile int downloadLength;
    public static volatile int downloadProgress;
    public static volatile boolean newAdventureAssetsAvailable;

    /**
     * The image file at absolutePath as a Drawable, or null when the file is missing or cannot be
     * decoded.
     */
    public static Drawable loadAsset(Context context, String absolutePath) {
        if (!new File(absolutePath).exists()) {
            Utils.log("Asset not found: " + absolutePath);
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(absolutePath);
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Same rule as ProfilesActivity: online when a WIFI or MOBILE network is connected.
     */
    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return false;
        }
        return ni.getTypeName().equalsIgnoreCase("WIFI") || ni.getTypeName().equalsIgnoreCase("MOBILE");
    }

    /**
     * The last path segment of url without its extension: ".../2019/05/3_star.png" gives "3_star".
     */
    public static String removeUrlExtension(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Sum of all level scores of the profile's games.
     */
    public static int getTotalScore(Long profileId) {
        double total = 0;
        for (GameStats stats : getStats(profileId)) {
            for (double score : parseNumbers(stats.levelscores)) {
                total += score;
            }
        }
        return (int) Math.round(total);
    }

    /**
     * Mean level accuracy of the profile's games as a whole percent, 0 when no level was played.
     */
    public static int getPercentageScore(Long profileId) {
        double total = 0;
        int count = 0;
        for (GameStats stats : getStats(profileId)) {
            for (double accuracy : parseNumbers(stats.levelaccuracy)) {
                total += accuracy;
                count++;
            }
        }
        return count == 0 ? 0 : (int) Math.round(total / count);
    }

    /**
     * Sum of numberofquestions over the profile's games.
     */
    public static int getTotalQuestionsDone(Long profileId) {
        int total = 0;
        for (Game game : getGames(profileId)) {
            total += game.numberofquestions;
        }
        return total;
    }

    private static List<Game> getGames(Long profileId) {
        return Select.from(Game.class).where(Condition.prop("useraccount").eq(String.valueOf(profileId))).list();
    }

    private static List<GameStats> getStats(Long profileId) {
        List<GameStats> stats = new ArrayList<>();
        for (Game game : getGames(profileId)) {
            stats.addAll(Select.from(GameStats.class).where(Condition.prop("gameid").eq(game.getId().toString())).list());
        }
        return stats;
    }

    /**
     * The numbers of a comma list such as "70, 80,90"; empty entries are skipped.
     */
    private static List<Double> parseNumbers(String commaList) {
        List<Double> numbers = new ArrayList<>();
        if (commaList == null) {
            return numbers;
        }
        for (String part : commaList.split(",")) {
            if (!part.trim().isEmpty()) {
                numbers.add(Double.parseDouble(part.trim()));
            }
        }
        return numbers;
    }
}
