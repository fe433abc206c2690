package com.telnevio.quizapp.avatarslides;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The leaderboard's score grid (R.id.scoresGrid), declared in activity_leader_board. A plain
 * GridView.
 */
public class HeaderGridView extends GridView {

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
