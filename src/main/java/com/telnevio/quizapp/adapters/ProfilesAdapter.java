/*
 * Fills profile grid cells with each Profile's name in Gotham Medium and its avatar image. Picasso
 * fetches avatars that have a non-empty URL asynchronously, scales them to the ImageView with
 * fit() and passes them through RoundedCornersTransform. Profiles without a URL show the avatarpng
 * placeholder. The profile list is held by reference and read afresh on each getView call.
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
import com.telnevio.quizapp.model.Profile;

import java.util.List;

public class ProfilesAdapter extends BaseAdapter {


    private Context context;
    private final List<Profile> profiles;

    public ProfilesAdapter(Context con, List<Profile> profiles) {
        this.context = con;
        this.profiles = profiles;
    }

    public int getCount() {

        return profiles.size();

    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        Typeface gotham
                = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Medium.otf");

        View gridView;
        // Reuses the recycled cell when one is given; both the label and the image are rewritten
        // below for this position.
        if (convertView == null) {
            gridView = inflater.inflate(R.layout.profile_gridview_item, null);
        } else {
            gridView = convertView;
        }
        // set value into textview; a recycled cell is filled again too
        TextView textView = (TextView) gridView.findViewById(R.id.grid_item_label);
        textView.setTypeface(gotham);
        textView.setText(profiles.get(position).getName());

        ImageView imageView = (ImageView) gridView
                .findViewById(R.id.grid_item_image);
        String imageURL = profiles.get(position).getAvatar();
        // A null or empty URL goes to the placeholder branch, and the null check must come first
        // because isEmpty on null would throw.
        if (imageURL != null && !imageURL.isEmpty()) {
            // If the download or decode fails, error() makes Picasso put avatarpng in the view.
            Picasso
                    .with(context).load(imageURL)
                    .error(R.drawable.avatarpng)
                    .fit()
                    .transform(new RoundedCornersTransform())
                    .into(imageView);
        } else {
            // A recycled cell may still have a load of the previous profile's avatar pending.
            Picasso.with(context).cancelRequest(imageView);
            imageView.setImageResource(R.drawable.avatarpng);
        }

        return gridView;
    }
}
