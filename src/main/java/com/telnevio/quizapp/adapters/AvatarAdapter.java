/*
 * Fills profile grid cells with avatars: each cell shows the AvatarDTO's name in blue Gotham
 * Medium text and its drawable, or the avatarpng placeholder when the DTO has none. getView reads
 * the name and image straight from the list, which is held by reference, so the grid reflects the
 * list at redraw time. DownloadImageTask and ViewHolder form a separate path that fetches a bitmap
 * from a URL off the main thread and sets it on a holder's ImageView.
 */
package com.telnevio.quizapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevio.quizapp.R;
import com.telnevio.quizapp.model.AvatarDTO;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class AvatarAdapter extends BaseAdapter {
    private Context context;
    private final List<AvatarDTO> avatarDtos;

    public AvatarAdapter(Context context, List<AvatarDTO> avatarDtos) {
        this.context = context;
        this.avatarDtos = avatarDtos;
    }

    @Override
    public int getCount() {
        return avatarDtos.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * With null as the parent, the root layout_ attributes of profile_gridview_item are not
     * applied, and the annotation silences the lint warning about that.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        Typeface gotham
                = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Medium.otf");

        View gridView;
        if (convertView == null) {
            gridView = inflater.inflate(R.layout.profile_gridview_item, null);
        } else {
            gridView = convertView;
        }
        // A recycled cell is filled again, so it shows the avatar at this position.
        TextView textView = (TextView) gridView.findViewById(R.id.grid_item_label);
        textView.setTypeface(gotham);
        textView.setText(avatarDtos.get(position).getName());
        textView.setTextColor(Color.rgb(10, 168, 234));

        ImageView imageView = (ImageView) gridView
                .findViewById(R.id.grid_item_image);
        Drawable imageDrawable = avatarDtos.get(position).getImageView();
        // Both branches set the image, so a recycled cell never keeps the previous avatar when
        // this DTO has no drawable.
        if(imageDrawable != null){
            imageView.setImageDrawable(imageDrawable);
        }else{
            imageView.setImageResource(R.drawable.avatarpng);
        }

        return gridView;
    }

    private class DownloadImageTask extends AsyncTask<ViewHolder, Void, ViewHolder> {

        @Override
        protected ViewHolder doInBackground(final ViewHolder... viewHolders) {
            ViewHolder holder = viewHolders[0];
            try {
                InputStream in = new java.net.URL(holder.imageURL).openStream();
                holder.bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.e("error", "Downloading Image Failed");
                holder.bitmap = null;
            }
            return holder;
        }

        @Override
        protected void onPostExecute(ViewHolder holder) {
            if (holder.bitmap == null) {
                holder.imageView.setImageResource(R.drawable.avatarpng);
            } else {
                holder.imageView.setImageBitmap(holder.bitmap);
            }
        }
    }

    private static class ViewHolder {
        ImageView imageView;
        String imageURL;
        Bitmap bitmap;
    }
}
