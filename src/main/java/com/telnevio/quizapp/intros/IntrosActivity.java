package com.telnevio.quizapp.intros;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.github.paolorotolo.appintro.AppIntro2;
import com.telnevio.quizapp.ProfilesActivity;

/**
 * Four-slide intro. Every way out (skip, done or getStarted) opens ProfilesActivity.
 */
public class IntrosActivity extends AppIntro2 {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Slides appear in the order they are added here.
        addSlide(new FirstFragment());
        addSlide(new SecondFragment());
        addSlide(new ThirdFragment());
        addSlide(new ForthFragment());



        // With skip hidden and the progress button disabled, users move between slides by swiping,
        // and getStarted is the way out.
        showSkipButton(false);
        setProgressButtonEnabled(false);
        setVibrate(true);
        // The intensity only has an effect because vibration is enabled above.
        setVibrateIntensity(30);

        setCustomTransformer(new ZoomOutPageTransformer());

    }

    /**
     * This activity is not finished, so Back from ProfilesActivity returns to the intro.
     */
    public void loadMainRegistrationActivity(){

        Intent intent = new Intent(this, ProfilesActivity.class);
        startActivity(intent);
    }

    /**
     * position is 0 for the centred page, -1 for one page to the left and 1 for one page to the
     * right.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // The scale stops at 0.85 once |position| reaches 0.15. For example, position 0.1
                // gives scale 0.9 and alpha 0.5 + (0.05 / 0.15) * 0.5, about 0.67.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Pages on either side are pulled toward the centre to close the gap the shrink
                // leaves.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * The View parameter matches the android:onClick signature, so a slide layout can bind to this
     * method.
     */
    public void getStarted(View v){

        loadMainRegistrationActivity();
    }

    /**
     * Both skip overloads lead to ProfilesActivity, so whichever one the library calls gives the
     * same result.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Do something when users tap on Skip button.
        loadMainRegistrationActivity();
    }

    @Override
    public void onSkipPressed() {
        // Do something when users tap on Skip button.
        loadMainRegistrationActivity();

    }

    /**
     * Both done overloads lead to ProfilesActivity, just as the skip handlers do.
     */
    @Override
    public void onDonePressed() {

        loadMainRegistrationActivity();

    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Do something when users tap on Done button.
        loadMainRegistrationActivity();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
