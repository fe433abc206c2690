/*
 * Last registration screen. It loads the Profile whose id Statistics holds, copies that row's
 * fields back into Statistics, and shows the name and the rounded avatar. The play button starts
 * SubjectsActivity.
 */
package com.telnevio.quizapp.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telnevio.quizapp.R;
import com.telnevio.quizapp.Statistics;
import com.telnevio.quizapp.SubjectsActivity;
import com.telnevio.quizapp.Utils;
import com.telnevio.quizapp.adapters.RoundedCornersTransform;
import com.telnevio.quizapp.model.Profile;

@SuppressLint("ValidFragment")
public class RegistrationStep4 extends Fragment{

	private TextView headingTxt, usernameTxt;
	private Button playButton;
	private ImageView avatarImg;
	private Context context;

	public RegistrationStep4(){

	}

	/**
	 * The context stored here is overwritten with getContext() in onCreateView.
	 */
	public RegistrationStep4(Context contex){
		this.context = contex;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		context = getContext();
		View view = inflater.inflate(R.layout.register_fragment4, container, false);
		headingTxt = (TextView)view.findViewById(R.id.heading2);
		avatarImg = (ImageView)view.findViewById(R.id.avatar);
		usernameTxt = (TextView)view.findViewById(R.id.username);
		playButton = (Button)view.findViewById(R.id.play);

		Typeface oogieBoogie = Typeface.createFromAsset(context.getAssets(), "fonts/OogieBoogie.ttf");
		Typeface gotham = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Medium.otf");

		headingTxt.setTypeface(oogieBoogie);
		usernameTxt.setTypeface(gotham);

		// Gives the avatar 199 units on a 480×800 reference screen. On a 1080×1920 display, width
		// is 199/480·1080 = 447.75, cast to 447, and height is 199/800·1920 = 477.6, cast to 477.
		avatarImg.setMinimumHeight((int)yposition(199));
		avatarImg.setMaxHeight((int)yposition(199));
		avatarImg.setMinimumWidth((int)xposition(199));
		avatarImg.setMaxWidth((int)xposition(199));

		// Statistics must already hold a numeric profile id, or parseLong throws.
		Profile profile = Profile.findById(Profile.class,Long.parseLong(Statistics.getProfile())) ;

		// Refreshes Statistics from the stored row. Because the language is saved before the SWA
		// check below, that check follows the profile's language.
		Statistics.saveProfile(profile.getId()+"");
		Statistics.saveAge(profile.getAge()+"");
		Utils.log("Age"+profile.getAge());
		Statistics.saveLanguage(profile.getLanguage());
		Statistics.saveName(profile.getName());
		Statistics.saveAgeId(profile.getAgeId());
		Statistics.saveAvatar(profile.getAvatar());

		if(Statistics.getLanguage().equalsIgnoreCase("SWA")){
			headingTxt.setText("Mambo");
			playButton.setText("Cheza");
		}

		// Read from Statistics, just synced with the profile's saved avatar. If it is empty, or
		// loading fails through error(), the default image is shown.
		String url = Statistics.getAvatar();

		Utils.log("Name "+profile.getName());
		Utils.log("Age "+profile.getAge());
		Utils.log("Image Url "+url);
		Utils.log("Image Url from Profile "+profile.getAvatar());

		// A null or empty URL skips Picasso and shows the bundled default image directly.
		if(url != null && !url.isEmpty()){
			Picasso.with(context).load(url).error(R.drawable.avatarpng).transform(new RoundedCornersTransform()).into(avatarImg);
		}else{
			avatarImg.setImageResource(R.drawable.avatarpng);
		}

		usernameTxt.setText(profile.getName());

		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SubjectsActivity.class);
				startActivity(intent);
			}
		});

		return view;
	}

	/**
	 * Maps a length on the 480-px-wide reference screen to the device's pixel width by proportion.
	 */
	public float xposition(float number)
	{
		float percent = number/480*100;
		int widthInPixel = getResources().getDisplayMetrics().widthPixels;
		float result = percent * widthInPixel / 100;
		return result;
	}

	/**
	 * Same proportion as xposition, against an 800-px-tall reference and the device's pixel
	 * height.
	 */
	public float yposition(float number)
	{
		float percent = number/800*100;
		int heightInPixel = getResources().getDisplayMetrics().heightPixels;
		float result = percent * heightInPixel / 100;
		return result;
	}

	public boolean loadNewAvatar(){


		return true;
	}
}
