/*
 * Shows an animated splash screen with a progress bar while an AsyncTask waits about 3.6 s, then
 * opens ProfilesActivity and finishes. During that wait the task starts worker threads that step a
 * shared progressStatus and post bar and "Loading" text updates to the main thread through a
 * Handler. onDestroy stops these workers by raising progressStatus to its limit of 300. onCreate
 * also stores the Firebase messaging token in Statistics.
 */
package com.telnevio.quizapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

public class SplashActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    /**
     * Volatile because the worker threads, the main-thread runnables and onDestroy all read and
     * write it; increments and the final assignment lock on the activity.
     */
    private volatile int progressStatus = 0;
    /**
     * Created on the main thread during construction, so posted runnables run on the UI thread.
     */
    private Handler handler = new Handler();
    private TextView textView;

    @ColorInt public static final int CYAN = 0xFF00FFFF;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.alpha);
        fadeIn.reset();
        LinearLayout layout = (LinearLayout) findViewById(R.id.activity_simple_java_example);
        layout.clearAnimation();
        layout.startAnimation(fadeIn);

        Animation bounce = AnimationUtils.loadAnimation(this, R.anim.translate);
        bounce.reset();
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        imageView.clearAnimation();
        imageView.startAnimation(bounce);

        // Started before progressBar and textView are assigned; this works because posted
        // runnables run on the main thread only after onCreate has returned.
        startHeavyProcessing();
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        progressBar.setScaleY(3f);

        textView = (TextView) findViewById(R.id.loadingText);

        // FCM
        Statistics.setFCMToken(FirebaseInstanceId.getInstance().getToken());
    }

    @Override
    protected void onDestroy() {
        synchronized (this) {
            // 300 is the workers' loop limit, so every running worker exits after its current
            // sleep and final post.
            progressStatus = 300;
        }
        super.onDestroy();
    }

    private void startHeavyProcessing(){
        new LongOperation().execute("");
    }


    private class LongOperation  extends AsyncTask<String, Void, String> {

        //this is run before a background run starts
        @Override protected void onPreExecute() {
            super.onPreExecute();
        }

        //this is the main method that is run in background
        @Override protected String doInBackground(String... params) {
            // The splash lasts about 12 × 300 ms = 3.6 s. Each pass starts a thread that steps the
            // shared progressStatus toward 300 every 300 ms. These threads are not joined; onDestroy
            // ends them by setting progressStatus to 300.
            int i = 0;
            // Resetting to 0 lets each launch start the bar from empty.
            progressStatus = 0;
            while (i < 12){
                try{

                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            // Each worker adds 1 every 300 ms, so with up to 12 workers running
                            // the bar advances up to twelve steps per interval.
                            while (progressStatus < 300) {

                                synchronized (SplashActivity.this) {
                                    progressStatus = progressStatus + 1;
                                }
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                handler.post(new Runnable() {
                                    public void run() {
                                        progressBar.setProgress(progressStatus);
                                        // Text cycles by value: even shows two dots (e.g. 4), odd
                                        // multiples of 3 show three (e.g. 9), other odd values
                                        // show one (e.g. 7).
                                        if (progressStatus % 2 == 0){
                                            textView.setText("Loading.. ");
                                        } else {
                                            if (progressStatus % 3 == 0){
                                                textView.setText("Loading...");
                                            } else {
                                                textView.setText("Loading.  ");
                                            }
                                        }

                                    }
                                });
                            }
                        }
                    });

                    t.start();
                    Thread.sleep(300);

                }catch(InterruptedException e){
                    // Clears the interrupt flag; the loop still counts this pass and continues.
                    Thread.interrupted();
                }
                i++;

            }
            // This string reaches ProfilesActivity unchanged as the "data" extra.
            return "whatever result you have";
        }

        //this is called when doInBackground() is finished
        @Override protected void onPostExecute(String result) {

            Intent intent = new Intent(SplashActivity.this, ProfilesActivity.class);
            intent.putExtra("data", result);
            // Workers keep running after this; they stop only once finish leads to onDestroy
            // setting progressStatus to 300.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
        }
        @Override
        protected void onProgressUpdate(Void... values) {}
    }
}
