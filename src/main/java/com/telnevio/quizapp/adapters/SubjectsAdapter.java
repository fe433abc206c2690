/*
 * Fills subject grid cells with the subject name in Gotham Medium, a lock overlay and a background
 * picture. Picasso loads both images with RoundedCornersTransform. The lock overlay depends on the
 * subject's lock status and the picture on its name, and both are matched as exact, case-sensitive
 * strings.
 */
package com.telnevio.quizapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telnevio.quizapp.R;
import com.telnevio.quizapp.model.Subject;

import java.util.List;

public class SubjectsAdapter extends BaseAdapter {

    private Context context;
    private final List<Subject> subjects;

    public SubjectsAdapter(Context con, List<Subject> subs) {
        this.context = con;
        subjects = subs;
    }

    public int getCount() {

        return subjects.size();

    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        Typeface gotham
                = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Medium.otf");

        View gridView;
        if (convertView == null) {
            // Reuses a recycled cell; the label, lock and picture are all set again below.
            gridView = inflater.inflate(R.layout.subject_item, null);
        } else {
            gridView = convertView;
        }
        // set value into textview
        TextView textView = (TextView) gridView.findViewById(R.id.subjectlabel);
        textView.setTypeface(gotham);
        textView.setText(subjects.get(position).getSubject());

        ImageView imageView = (ImageView) gridView.findViewById(R.id.subjectimage);

        ImageView lockView = (ImageView) gridView.findViewById(R.id.lock);
        String lockStatus = subjects.get(position).getLockStatus();
        // A switch on a String throws NullPointerException when the status is null. Only the exact
        // value "UNLOCKED" clears the lock, and any other value, such as "LOCKED" or "unlocked",
        // shows newlockstyle.
        switch (lockStatus) {
            case "UNLOCKED":
                // The lock view is emptied, as inflated from the layout, also when recycled.
                Picasso.with(context).cancelRequest(lockView);
                // Cancelling first stops a pending lock load for the recycled cell's earlier
                // subject from landing after the view is cleared.
                lockView.setImageDrawable(null);
                break;
            default:
                Picasso.with(context).
                        load(R.drawable.newlockstyle).
                        transform(new RoundedCornersTransform()).
                        into(lockView);
                break;
        }

        String subjectname = subjects.get(position).getSubject();
        // Every subject shows math unless its name is exactly "Science", which gets sciencebg; for
        // example, "Music" and an unlisted "History" both end up with math. A null name throws
        // NullPointerException in the switch.
        int imageId = R.drawable.math;
        switch (subjectname) {
            case "Kiswahili":
                imageId = R.drawable.math;
                break;
            case "Science":
                imageId = R.drawable.sciencebg;
                break;
            case "English":
                imageId = R.drawable.math;
                break;
            case "Maths":
                imageId = R.drawable.math;
                break;
            case "Social Studies":
                imageId = R.drawable.math;
                break;

            case "Music":
                imageId = R.drawable.math;
                break;

        }
        // If the resource cannot be loaded, error() shows avatarpng instead.
        Picasso.
                with(context)
                .load(imageId)
                .error(R.drawable.avatarpng)
                .transform(new RoundedCornersTransform())
                .into(imageView);

        return gridView;
    }
}
