/*
 * Fetches the adventure catalogue from the portal, stores each adventure and its route coordinates
 * with the ORM models, and then downloads each adventure's image files into app storage.
 * onHandleIntent queues one Volley GET request, and all the work happens in its response listener.
 * The listener decides whether to sync by comparing the server's adventure count with the count
 * held by Statistics, gated by the shared Constants.newAdventureAssetsAvailable flag and the
 * intent's shouldDownload extra. For each newly seen adventure, loadWorldAssets and
 * loadRewardsAssets build a 17-entry folder-and-URL array that a DownloadFileFromURL task writes
 * to disk. Each task bumps the shared Constants.downloadProgress counter, and a task that reaches
 * the end of its array sends a broadcast.
 */
package com.telnevio.quizapp.services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.androidquery.AQuery;
import com.google.common.collect.ObjectArrays;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.Constants;
import com.telnevio.quizapp.R;
import com.telnevio.quizapp.Statistics;
import com.telnevio.quizapp.Utils;
import com.telnevio.quizapp.model.Adventures;
import com.telnevio.quizapp.model.Coordinates;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdventureService extends IntentService {
    public int downloadSize = 2;
    public String URL;
    /**
     * Only read by the log line at the start of each download task; nothing in this class changes
     * it.
     */
    public int downloadCounter = 0;
    public String adventure;
    private static final String DOWNLOAD_PATH = "com.spartons.androiddownloadmanager_DownloadSongService_Download_path";
    private static final String DESTINATION_PATH = "com.spartons.androiddownloadmanager_DownloadSongService_Destination_path";

    public AdventureService() {
        super("AdventureService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AQuery aQuery = new AQuery(this);
        // Without the extra this is false, so a run started without it can only sync on a first
        // install (stored count zero), never on a later increase.
        final boolean shouldDownload = intent.getBooleanExtra("shouldDownload",false);

        RequestQueue queue = Volley.newRequestQueue(this);
        String adventureAssetsUrl = "https://quizapp.example/portal/?json=portal/get_adventure_assets";
		Utils.log("Loading Assets From Server");
        String requestBody = "";
        // Plain GET with an empty body; the listener below gets the parsed top-level JSON object,
        // and failures go only to the error listener's log.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, adventureAssetsUrl, requestBody,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject result) {
                                try {
                                    Utils.log("JSON is okay " + (result == null));
                                    if (result != null) {
                                        boolean shouldUpdate = false;
                                        // A response without an "adventures" array throws here,
                                        // and the outer catch ends the listener without saving
                                        // anything.
                                        JSONArray adventures = result.getJSONArray("adventures");

                                        Utils.log("Here");
                                        // The stored count is the number of journey lengths saved
                                        // by the last sync, so zero means nothing has been synced
                                        // yet. Example: stored 2, server sends 3. The first run
                                        // finds the flag false, so it does not update and only
                                        // sets the flag; a later run with shouldDownload true sees
                                        // the flag and syncs. An equal or smaller server count
                                        // never updates.
                                        if (Statistics.getCurrentNumberOfAdventureAssets() != 0) {
                                            if (adventures.length() > Statistics.getCurrentNumberOfAdventureAssets()) {
                                                shouldUpdate = Constants.newAdventureAssetsAvailable && shouldDownload ;
                                                Constants.newAdventureAssetsAvailable = true;

                                            }
                                        } else {
                                            // First sync: update regardless of shouldDownload or
                                            // the flag.
                                            shouldUpdate = true;
                                        }

                                        if (shouldUpdate) {
                                            // The expected amount of work is set at 15 units per
                                            // adventure; for 4 adventures that is 60.
                                            Constants.downloadLength = adventures.length()*15;
                                            Utils.log("length=" + Constants.downloadLength);
                                            Utils.log("adventures " + adventures);

                                            JSONObject assets;
                                            JSONObject adventureAssetsJson;
                                            JSONArray rewards;
                                            JSONArray coordinates;

                                            // create a new arraylist
                                            ArrayList<Integer> indexes = new ArrayList<>();

                                            JSONObject coords;
                                            for (int i = 0; i < adventures.length(); i++) {

                                                // extract the data
                                                assets = adventures.getJSONObject(i);
                                                // Each adventure item must hold an "adventureassets"
                                                // object and "rewards" and "coordinates" arrays; a
                                                // missing key throws and stops the whole listener,
                                                // and adventures already saved stay saved.
                                                adventureAssetsJson = assets.getJSONObject("adventureassets");
                                                rewards = assets.getJSONArray("rewards");
                                                coordinates = assets.getJSONArray("coordinates");
                                                long adventureid = adventureAssetsJson.getLong("id");
                                                Utils.log("adventureassets " + adventureAssetsJson);
                                                Utils.log("rewards " + rewards);

                                                Adventures adventureModel = new Adventures();
                                                adventureModel.setAdventure(adventureAssetsJson.getString("title"));
                                                adventureModel.setAdventureindex(adventureAssetsJson.getLong("index"));
                                                // The server id is written as the row id, so the
                                                // saved adventure and its coordinates (which store
                                                // the same id in "adventure") refer to each other.
                                                adventureModel.setId(adventureid);
                                                adventureModel.save();
                                                Utils.log("saving adventure");

                                                // Only adventures with no stored coordinates get
                                                // coordinates, an index entry and asset downloads.
                                                // An adventure already synced is re-saved above but
                                                // adds nothing to indexes.
                                                boolean existingCoordinates = verifyIfCoordinatesAlreadyExist(adventureid);
                                                if (!existingCoordinates) {
                                                    // create a new coordinate object
                                                    Coordinates mCoordinates;
                                                    int xLength = 0;
                                                    for (int j = 0; j < coordinates.length(); j++) {
                                                        coords = coordinates.getJSONObject(j);
                                                        mCoordinates = new Coordinates();
                                                        mCoordinates.setAdventure(adventureid);
                                                        mCoordinates.setCoordinatesindex(coords.getLong("index"));
                                                        mCoordinates.setStartx(coords.getLong("start_x"));
                                                        mCoordinates.setStarty(coords.getLong("start_y"));
                                                        mCoordinates.setXpoints(coords.getString("xpoints"));
                                                        mCoordinates.setYpoints(coords.getString("ypoints"));

                                                        // save coordinates
                                                        mCoordinates.save();
                                                        // The raw xpoints string is split on commas to count
                                                        // points; for example "10, 20, 30" adds 3 to
                                                        // xLength. The string is kept unparsed on the model.
                                                        ArrayList<String> xPoints = convertStringToArrayList(coords.getString("xpoints"), false);
                                                        xLength += xPoints.size();
                                                        Utils.log("saving coordinates");

                                                    } // ends for looping through coordinates
                                                    // Added even when the adventure has no coordinate
                                                    // records, in which case the entry is 0.
                                                    indexes.add(xLength);

                                                    JSONObject current_reward;

                                                    for (int k = 0; k < rewards.length(); k++) {
                                                        current_reward = rewards.getJSONObject(k);

                                                        Utils.log("Loading :loadRewardsAssets");

                                                        // Layout the download task relies on: index 0 is the
                                                        // world folder name, 1–10 are world image URLs, 11
                                                        // is the rewards folder name, and 12–16 are the
                                                        // reward image URLs. The world assets are rebuilt
                                                        // for each reward.
                                                        String[] f_url = ObjectArrays.concat(loadWorldAssets(adventureAssetsJson), loadRewardsAssets(adventureAssetsJson, current_reward), String.class);
                                                        Utils.log("Arrays:" + f_url);

                                                        // Starts one background task per reward. A world
                                                        // image already on disk is skipped by the task, so a
                                                        // repeated world entry is not fetched twice.
                                                        new DownloadFileFromURL().execute(f_url);
                                                    }
                                                }
                                            }

                                            // determine whether to save indexes or to append them

                                            if (Constants.newAdventureAssetsAvailable) {
                                                // fetch the previous journeys lenght array string
                                                Utils.log("Journeys Length Array: " + indexes.toString());
                                                // Appends the new lengths to the stored list rather
                                                // than replacing it. Example: stored "[12, 30]" and
                                                // indexes [25] give "[12, 30, 25]", and the stored
                                                // count becomes 3.
                                                ArrayList<String> cachedArray = convertStringToArrayList(Statistics.getJourneysLengthArray(), true);

                                                for (int i = 0; i < indexes.size(); i++) {
                                                    cachedArray.add(String.valueOf(indexes.get(i)));
                                                }
                                                Statistics.storeJourneysLengthArray(cachedArray.toString());
                                                // The count saved is the list size, which the next
                                                // response compares with the server's adventure
                                                // count.
                                                Statistics.storeCurrentNumberOfAdventureAssets(cachedArray.size());

                                            } else {
                                                Utils.log("Journeys Length Array: " + indexes.toString());
                                                // Replaces the stored list outright; this branch is
                                                // taken when the flag is still false, such as on a
                                                // first sync.
                                                Statistics.storeJourneysLengthArray(indexes.toString());
                                                Statistics.storeCurrentNumberOfAdventureAssets(indexes.size());

                                            }
                                        }
                                    }

                                } catch (Exception e){
                                    // Any JSON or database failure ends the listener here; rows
                                    // saved and downloads started before the failure are kept.
                                    e.printStackTrace();
                                }

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                    }
                }
                );
        // Only queues the request; the listener above runs later, after onHandleIntent has
        // returned.
        queue.add(jsObjRequest);

    }

    /**
     * True when at least one coordinates row has this adventure id; the caller uses it so that
     * coordinates are stored only once per adventure.
     */
    public boolean verifyIfCoordinatesAlreadyExist(long adventureid) {
        List<Coordinates> coordinates = Select.from(Coordinates.class)
                .where(Condition.prop("adventure").eq(adventureid))
                .list();
        return coordinates.size() != 0;
    }

    /**
     * Gives the on-disk name for world asset positions 1–10 of the download array, taken from
     * string resources. Any other index yields an empty name.
     */
    private String getCurrentFileName(int index) {
        String filename = "";

        switch (index){
            case 1:
                filename = getString(R.string.icon);
                break;
            case 2:
                filename = getString(R.string.italicicon);
                break;
            case 3:
                filename = getString(R.string.levelhome);
                break;
            case 4:
                filename = getString(R.string.levelhome_swa);
                break;
            case 5:
                filename = getString(R.string.levelbg);
                break;
            case 6:
                filename = getString(R.string.worlds);
                break;
            case 7:
                filename = getString(R.string.progresstracker);
                break;
            case 8:
                filename = getString(R.string.levelheaderbg);
                break;
            case 9:
                filename = getString(R.string.congratulations);
                break;
            case 10:
                filename = getString(R.string.congratulations_swa);
                break;

        }

        return filename;
    }
    /**
     * Returns 11 entries: the adventure title first, used as the folder name, and then ten upload
     * URLs built from the named keys in a fixed order. That order must match getCurrentFileName. A
     * missing key throws JSONException.
     */
    public String[] loadWorldAssets(JSONObject world) throws JSONException{
        String[] urls = {

                world.getString("title"),
                "https://quizapp.example/portal/wp-content/uploads/" + world.getString("icon"),
                "https://quizapp.example/portal/wp-content/uploads/" + world.getString("italicicon"),
                "https://quizapp.example/portal/wp-content/uploads/" + world.getString("levelhome"),
                "https://quizapp.example/portal/wp-content/uploads/" + world.getString("levelhome_swa"),
                "https://quizapp.example/portal/wp-content/uploads/" + world.getString("levelbg"),
                "https://quizapp.example/portal/wp-content/uploads/" + world.getString("progressscreen"),
                "https://quizapp.example/portal/wp-content/uploads/" + world.getString("progresstracker"),
                "https://quizapp.example/portal/wp-content/uploads/" + world.getString("levelheaderbd"),
                "https://quizapp.example/portal/wp-content/uploads/" + world.getString("conclusion"),
                "https://quizapp.example/portal/wp-content/uploads/" + world.getString("conclusion_swa")
        };
        return urls;
    }
    /**
     * Returns 6 entries: the folder "<title>/rewards", then the URLs for reward images 1 through 5
     * of one reward object. A missing image key throws JSONException.
     */
    public String[] loadRewardsAssets(JSONObject world, JSONObject indexReward) throws JSONException{
        String rewardsFolder = world.getString("title") + "/rewards";

        Utils.log("rewards folder " + rewardsFolder);
        Utils.log("1_image :https://quizapp.example/portal/wp-content/uploads/" + indexReward.getString("1_image"));
        String[] rewards = {
                rewardsFolder,
                "https://quizapp.example/portal/wp-content/uploads/" + indexReward.getString("1_image"),
                "https://quizapp.example/portal/wp-content/uploads/" + indexReward.getString("2_image"),
                "https://quizapp.example/portal/wp-content/uploads/" + indexReward.getString("3_image"),
                "https://quizapp.example/portal/wp-content/uploads/" + indexReward.getString("4_image"),
                "https://quizapp.example/portal/wp-content/uploads/" + indexReward.getString("5_image")
        };

        return rewards;

    }

    /**
     * Hands one URL to the system DownloadManager. It may use Wi-Fi or mobile data, shows a
     * notification when done, and saves under the given public external directory, named by the
     * URL's last path segment.
     */
    private void startDownload(String targetUrl, String destinationPath) {
        Uri u = Uri.parse(targetUrl);
        DownloadManager.Request request = new DownloadManager.Request(u);
        // allow the download over WiFi and mobile networks
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle("Downloading a file");
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir(destinationPath, u.getLastPathSegment());
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);

    }


    /**
     * Background Async Task to download file
     */
    class DownloadFileFromURL extends AsyncTask<String, Integer, String> {

        /**
         * Before starting background thread
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            // Expects the 17-entry array from onResponse, since entries 0 and 11 are read as
            // folder names. It writes each URL in order and skips files already present. The first
            // IO or URL failure stops the rest of the array, and the completion broadcast is then
            // not sent.
            Utils.log("download counter " + downloadCounter);
            Utils.log("FILES LENGTH: " + f_url.length);
            Utils.log("file urls " + f_url);
            int count;
            try {
                // Starts at 1 because entry 0 is the world folder name.
                for (int i = 1; i < f_url.length; i++) {
                    // Download Update
                    Constants.downloadProgress += 1;
                    // The progress counter above is raised for every index from 1 to 16, including
                    // the folder-name entry at 11 and files that are skipped.
                    File folder = null;
                    File f;


                    // Entries 1–10 go to worlds/<title> under the app's files directory.
                    if (i < 11) {
                        folder = new File(getFilesDir(), "worlds/" + f_url[0]);
                        Utils.log("FOLDER NAME AT F_URL[0]: "+f_url[11]);
                    }

                    // index 11 holds the rewards folder name, not a file url
                    if (!(i == 11)) {
                        if (i > 11) {
                            // Entries 12–16 go to the rewards subfolder named at index 11.
                            folder = new File(getFilesDir(), "worlds/" + f_url[11]);
                            Utils.log("FOLDER NAME AT F_URL[11]: "+f_url[11]);
                        }

                        // A folder name that resolves outside the worlds directory, for example
                        // one containing "../", makes this entry be skipped.
                        if (!isWithin(new File(getFilesDir(), "worlds"), folder)) {
                            continue;
                        }

                        Utils.log("file name " + f_url[i]);
                        URL url = new URL(f_url[i]);
                        URLConnection connection = url.openConnection();
                        // The connection is opened here only to log the reported length; the bytes
                        // are read through a separate stream below.
                        connection.connect();
                        Utils.log("CURRENT FILE LENGHT: "+connection.getContentLength());

                        if (!folder.exists()) {
                            Utils.log("MAKING A NEW FOLDER HERE!!!!!!!!!!!!!");
                            // Creates the world folder, or the world and rewards folders, on first
                            // use.
                            folder.mkdirs();
                        }

                        // A name that begins with a digit after its extension is removed is used
                        // as the file name directly. Other names are replaced by the fixed name
                        // for this array position.
                        if (Character.isDigit(Constants.removeUrlExtension(f_url[i]).charAt(0))) {

                            f = new File(folder, Constants.removeUrlExtension(f_url[i]));

                            if (f.exists()) {
                                continue;
                            }
                        } else {
                            // Only positions 1–10 have a fixed name; for other positions the name
                            // is empty.
                            String filename = getCurrentFileName(i);
                            Utils.log("ACTUAL FILE NAME IS: ================" + filename + "============");
                            f = new File(folder, filename);
                            if (f.exists()) {
                                continue;
                            }
                        }

                        // Keeps the resolved file inside its folder, so a name with path parts
                        // cannot write elsewhere.
                        if (!isWithin(folder, f)) {
                            continue;
                        }

                        // Reads through an 8 KB buffered stream in 1 KB chunks until read returns
                        // -1.
                        InputStream input = new BufferedInputStream(url.openStream(), 8192);
                        Utils.log("File:"+f.getAbsolutePath());
                        byte[] data = new byte[1024];

                        // Creates or truncates the target file before any bytes arrive.
                        OutputStream output = new FileOutputStream(f);
                        boolean isStored = false;
                        boolean isComplete = false;

                        try {
                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                                if(!isStored)
                                    isStored = true;


                            }
                            isComplete = true;
                            if(isStored){
                                Utils.log("THIS FILE HAS BEEN SAVED SUCCESSFULLY INTO STORAGE");
                            }
                        } finally {
                            // closing streams, also when the copy fails part way; a file cut short
                            // is removed, so that a later run fetches it again
                            input.close();
                            output.close();
                            if (!isComplete) {
                                // The file is deleted only when the copy did not reach end of
                                // stream; the exception still goes to the outer catch and stops
                                // the loop.
                                f.delete();
                            }
                        }
                    }

                }

                // Sent only when the loop finishes without an exception, whether or not any file
                // was actually fetched.
                Intent mIntent = new Intent("com.kolastudios.ubongo.ProfilesActivity");
                mIntent.putExtra("isComplete", true);
                sendBroadcast(mIntent);


            } catch (MalformedURLException e){
                // Logs only the message and the top stack frame.
                Utils.log("MalformedURLException: "+e.getLocalizedMessage());
                Utils.log("MalformedURLException: "+e.getStackTrace()[0]);
            } catch (IOException e) {
                e.printStackTrace();
                Utils.log("IOException: "+e.getMessage());
            }

            // The same text is returned whether or not the loop failed, and onPostExecute does
            // nothing with it.
            return "Download Complete...";
        }

        /**
         * Logging progress
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate();
            // Never reached from this task, because doInBackground does not publish progress.
            Utils.log("progress " + progress[0]);

        }

        /**
         * After completing background task
         */
        @Override
        protected void onPostExecute(String file_url) {

            super.onPostExecute(file_url);

        }

    }

    /**
     * Compares canonical paths, so "." and ".." and symbolic links are resolved first. The
     * appended separator stops a sibling such as worlds2 from matching worlds; the target passes
     * only if it is the base itself or lies below it.
     */
    private boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Turns a comma list into strings. With clear set, a null input counts as empty and the square
     * brackets written by List.toString are removed. Example: "[12, 30]" gives ["12", "30"] and
     * "[]" gives an empty list. Without clear, the input must not be null.
     */
    private ArrayList<String> convertStringToArrayList(String s, boolean clear){
        String stripped = s;
        if(clear){
            // a missing stored array counts as empty
            stripped = (stripped == null) ? "" : stripped;
            stripped = stripped.replace("[","");
            stripped = stripped.replace("]","");
        }

        // The pattern also drops spaces around each comma; an empty input splits into a single
        // empty string.
        List<String> items = Arrays.asList(stripped.split("\\s*,\\s*"));
        ArrayList<String> itemList = new ArrayList<>(items);

        // drop an empty entry left over from splitting
        if(itemList.contains("")){
            // remove takes out only the first empty string; any further empty entries stay.
            itemList.remove("");
        }

        return itemList;
    }


}
