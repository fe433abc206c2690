/*
 * A CircleImageView subclass that provides the three standard view constructors, so it can be
 * built in code or inflated from XML with attributes and a default style.
 */
package com.telnevio.quizapp.gamewizard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;

import de.hdodenhof.circleimageview.CircleImageView;

public class RewardImageView extends CircleImageView {
    Animation zoomin, zoomout;

    public RewardImageView(Context context) {
        super(context);
    }

    public RewardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RewardImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
