/*
 * Registration step where the user picks boy or girl and then an avatar, and the choice is saved
 * on the server and locally. Either gender button disables both buttons, stores the gender and,
 * after a one-second progress dialog, opens a reusable dialog whose grid lists the images in the
 * matching asset folder. The one-element previousSelectedView array is shared by the grid's click
 * listener and the finish button, and it holds the highlighted position. On finish, the selected
 * asset URL is posted to the server. Only an "ok" reply updates the Profile row and Statistics and
 * moves the activity to the next fragment.
 */
package com.telnevio.quizapp.registration;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telnevio.quizapp.R;
import com.telnevio.quizapp.Statistics;
import com.telnevio.quizapp.Utils;
import com.telnevio.quizapp.adapters.AvatarAdapter;
import com.telnevio.quizapp.model.AvatarDTO;
import com.telnevio.quizapp.model.Profile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
@SuppressWarnings("deprecation")
public class RegistrationStep2 extends Fragment {
	private ImageButton boyButton, girlButton;
	private Context context;
	private TextView boyView, girlView, headingTxt, orView;
	TextView headingText;
	RegistrationActivity registrationActivity;
	/**
	 * One progress dialog serves both the one-second pause after a gender tap and the server call.
	 * The callback dismisses it on every reply.
	 */
	ProgressDialog mDialog;

	GridView avatarGridView;
	/**
	 * Built once per view creation and shown again by each showAvatarDialog call. Its finish
	 * listener is replaced on every call.
	 */
	Dialog avatarDialog;
	Button finishButton;
	/**
	 * Set by the gender listeners before showAvatarDialog reads it. While it is still empty, no
	 * branch there fills the avatar list.
	 */
	String gender = "";
	/**
	 * A one-element array so the anonymous listeners can change it. A value of -1 means nothing is
	 * selected; any other value is a grid position, which the finish button also uses as an index
	 * into the avatar list.
	 */
	final int[] previousSelectedView = new int[] { -1 };

	public RegistrationStep2() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.register_fragment2, container, false);
		headingText = (TextView) v.findViewById(R.id.heading2);
		context = this.getContext();
		registrationActivity = (RegistrationActivity) getActivity();

		boyView = (TextView) v.findViewById(R.id.boy);
		girlView = (TextView) v.findViewById(R.id.girltx);
		orView = (TextView) v.findViewById(R.id.orView);

		boyButton = (ImageButton) v.findViewById(R.id.malegender);
		girlButton = (ImageButton) v.findViewById(R.id.femalegender);

		// When the language setting is SWA, the labels are replaced with the texts below.
		// Otherwise the layout's own texts stay.
		if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
			boyView.setText("Mvulana");
			girlView.setText("Msichana");
			headingText.setText("Ingiza picha yako");
			orView.setText("AU");
		}
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/OogieBoogie.ttf");

		headingText.setTypeface(tf);

		// Taps outside the dialog do not close it, so the user leaves it only through the finish
		// flow.
		avatarDialog = new Dialog(context, R.style.DialogTheme);
		avatarDialog.setContentView(R.layout.avatar_layout);
		avatarDialog.setCanceledOnTouchOutside(false);

		headingTxt = (TextView) avatarDialog.findViewById(R.id.heading1);
		headingTxt.setTypeface(tf);
		headingTxt.setTextColor(Color.rgb(10, 168, 234)); // TODO: Move to
															// colors.xml
		finishButton = (Button) avatarDialog.findViewById(R.id.finish);

		if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {

			headingTxt.setText("Ingiza picha yako");
			finishButton.setText("Kumaliza");
		}

		AQuery aq = new AQuery(v);
		mDialog = new ProgressDialog(context);
		mDialog.setIndeterminate(true);

		if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
			mDialog.setMessage("Tafadhali subiri....");
		} else {
			mDialog.setMessage("Please wait....");
		}

		// Turning off both buttons stops a second gender tap from opening another avatar dialog.
		// Nothing in this fragment turns them back on.
		aq.find(R.id.malegender).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// disable buttons
				v.setClickable(false);
				girlButton.setClickable(false);
				showInforToast("Selected Male");
				Statistics.setAvatarCreation(true);

				// saving gender
				Statistics.saveGender("boy");

				gender = "boy";
				mDialog.show();
				// The Handler posts to the thread that creates it, here the UI thread. After 1000
				// ms it opens the avatar dialog and then hides the progress dialog.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showAvatarDialog();
						mDialog.dismiss();
					}
				}, 1000);
			}

		});

		aq.find(R.id.femalegender).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// disable buttons
				v.setClickable(false);
				boyButton.setClickable(false);
				showInforToast("Selected Female");
				Statistics.setAvatarCreation(true);
				
				// saving gender
				Statistics.saveGender("girl");

				gender = "girl";
				mDialog.show();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showAvatarDialog();
						mDialog.dismiss();
					}
				}, 1000);
			}
		});

		return v;
	}

	/**
	 * Method to show avatar dialog dialog
	 */
	private void showAvatarDialog() {
		avatarDialog.show();

		// Rebuilt on each call and added in asset-listing order, so a grid position is also the
		// index into this list.
		final List<AvatarDTO> avatarDTOs = new ArrayList<AvatarDTO>();

		Utils.log("gender: " + gender);

		if (gender.equalsIgnoreCase("boy")) {
			try {
				String files[] = context.getResources().getAssets().list("avatars_boy");

				int i = 1;
				for (String imgPath : Arrays.asList(files)) {
					Utils.log("Image path: " + imgPath);
					AvatarDTO avatarDTO = new AvatarDTO();
					avatarDTO.setImageView(loadImageViewFromAssets(context, "avatars_boy/" + imgPath));
					avatarDTO.setName("" + i);
					avatarDTO.setUrl("file:///android_asset/avatars_boy/" + imgPath);
					avatarDTOs.add(avatarDTO);
					i++;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (gender.equalsIgnoreCase("girl")) {
			try {
				Utils.log("gender: " + gender);
				String files[] = context.getResources().getAssets().list("avatars_girl");

				int i = 1;
				for (String imgPath : Arrays.asList(files)) {
					Utils.log("Image path: " + imgPath);
					AvatarDTO avatarDTO = new AvatarDTO();
					avatarDTO.setImageView(loadImageViewFromAssets(context, "avatars_girl/" + imgPath));
					avatarDTO.setName("" + i);
					avatarDTO.setUrl("file:///android_asset/avatars_girl/" + imgPath);
					avatarDTOs.add(avatarDTO);
					i++;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			avatarGridView = (GridView) avatarDialog.findViewById(R.id.avatargridview);
			avatarGridView.setAdapter(new AvatarAdapter(context, avatarDTOs));
			avatarGridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			avatarGridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Clears the highlight of the earlier choice. With a previous position of 10
					// and the first visible item at 6, child 4 is reset. A null child, which
					// occurs once it has scrolled away, is skipped.
					if (previousSelectedView[0] > -1) {
						// child indexes are relative to the first visible item
						View previous = parent.getChildAt(previousSelectedView[0] - parent.getFirstVisiblePosition());
						if (previous != null) {
							previous.setBackgroundColor(Color.rgb(255, 255, 255));
						}
					}
					previousSelectedView[0] = position;
					view.setBackgroundColor(Color.rgb(238, 193, 68)); // TODO:
																		// Move
																		// to
																		// colors.xml
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reads the shared selection when tapped. With nothing selected, a toast asks for a
		// choice.
		finishButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (previousSelectedView[0] == -1) {
					showInforToast("Select at least one Avatar to proceed");
				} else {
					AvatarDTO avatarDTO = avatarDTOs.get(previousSelectedView[0]);
					submitProfileAttachment(avatarDTO.getUrl());
				}
			}
		});
	}

	/**
	 * Sends the user id and avatar URL both in the query string and as a JSON string in the
	 * "params" form field. The progress dialog stays up until the callback runs.
	 */
	private void submitProfileAttachment(final String selectedAvatar) {
		mDialog.show();

		Utils.log("submitProfileAttachment");
		AQuery androidQuery = new AQuery(context);
		// The profile id kept in Statistics as a string. The callback parses the same value as a
		// long to find the local Profile row.
		final String id = Statistics.getProfile();

		try {
			JSONObject params = new JSONObject();
			params.put("userid", id);
			params.put("avatar", selectedAvatar);

			Map<String, String> map = new HashMap<String, String>();
			map.put("params", params.toString());

			androidQuery.ajax("https://quizapp.example/api/?json=api/update_profile_pic" + "&userid=" + id + "&avatar=" + selectedAvatar, map, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					Utils.log("URL: " + url);

					try {
						// Both dialogs close before parsing, so they close whatever the response.
						// A null json throws here and is caught below, which tells the user, who
						// stays on this step to try again.
						avatarDialog.dismiss();
						mDialog.dismiss();

						// The reply's "status" must equal "ok", ignoring case. A missing key
						// throws and ends in the failure toast.
						JSONObject response = new JSONObject(json.toString());
						String getStatus = response.getString("status");

						if (getStatus.equalsIgnoreCase("ok")) {
							// The local row is updated before Statistics, and the fragment then
							// advances with step index 1.
							Profile profile = Profile.findById(Profile.class, Long.parseLong(Statistics.getProfile()));
							profile.setAvatar(selectedAvatar);
							profile.save();
							// Stored only once the server confirmed it; the final step shows it.
							Statistics.saveAvatar(selectedAvatar);
							showInforToast("Profile picture has been saved");
							registrationActivity.onNextFragmentClick(1);
						} else {
							showInforToast("Cannot save Profile now. Please try again later");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						showInforToast("Cannot save Profile now. Please try again later");
					}
				}
			});

		} catch (Exception e) {
			Utils.log("Error posting Profile: " + e.getMessage());
			showInforToast("Cannot save Profile now. Please try again later" + e.getMessage());
		}
	}

	/**
	 * Method to show toast information.
	 * 
	 * @param text
	 */
	public void showInforToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Utility method to load image from assets' folder
	 * 
	 * @param ctx
	 * @param path
	 * @return {@link Drawable}
	 */
	public Drawable loadImageViewFromAssets(Context ctx, String path) {

		InputStream stream = null;
		try {
			stream = ctx.getAssets().open(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Treats the image as a 240-dpi source, so createFromResourceStream scales it to the
			// device density. On a 480-dpi screen it is drawn at twice its pixel size.
			options.inDensity = DisplayMetrics.DENSITY_HIGH;
			return Drawable.createFromResourceStream(getResources(), null, stream, path, options);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ignored) {
			}
		}
	}
}
