package com.telnevio.quizapp.gamewizard;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves its view in a straight line from (fromX, fromY) to (toX, toY), in screen pixels. The
 * animated views sit at (0, 0), so these are the view's positions on screen.
 */
public class AdventureAnimator extends Animation {

    private final float fromX;
    private final float toX;
    private final float fromY;
    private final float toY;

    public AdventureAnimator(float fromX, float toX, float fromY, float toY) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float x = fromX + (toX - fromX) * interpolatedTime;
        float y = fromY + (toY - fromY) * interpolatedTime;
        t.getMatrix().setTranslate(x, y);
    }
}
