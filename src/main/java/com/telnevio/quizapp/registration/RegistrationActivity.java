/*
 * Runs a three-page registration flow in a ViewPager with a dot indicator, and turns the name, age
 * and sample-question inputs into a new profile on the server. A click on the form runs
 * onChangePageClick, which validates the inputs, limits the age and saves name and age in
 * Statistics. submitProfile then chains two requests: a Volley lookup whose JSON reply supplies a
 * country, then an AQuery POST of the profile. On an "ok" reply, postProfileResult saves the
 * profile locally and in Statistics and moves the pager forward one page. Failures close the
 * progress dialog and show a timed notice or a toast.
 */
package com.telnevio.quizapp.registration;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.itsronald.widget.ViewPagerIndicator;
import com.telnevio.quizapp.ProfilesActivity;
import com.telnevio.quizapp.R;
import com.telnevio.quizapp.Statistics;
import com.telnevio.quizapp.Utils;
import com.telnevio.quizapp.model.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity{
    public static final String TAG=RegistrationActivity.class.getSimpleName();
    private static int counter;
    private int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
    private int REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION = 2;
    private static int REQUEST_CODE_EMAIL = 2892;
    ViewPager viewPager;
    private Dialog noInternetPrompt;
    /**
     * Created anew by each submitProfile call; the reply, error and exception handlers of that
     * submission dismiss it.
     */
    public ProgressDialog mDialog;
    Fragment fragment=null;
    /**
     * One Profile per activity: submitProfile fills it, and postProfileResult gives it the server
     * id and age id and saves it.
     */
    Profile profile=new Profile();
    /**
     * Sample-question text captured by submitProfile, or "" when nothing was typed;
     * postProfileResult later stores it under a per-profile key.
     */
    private String answer;
    private EditText fullNameEt,ageEt,sampleQuestionAnswer;
    private AwesomeValidation formValidation;
    public RegistrationActivity ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        viewPager = (ViewPager)findViewById(R.id.view_pager_reg);
        addFragmentsAndAdapterToViewPager(viewPager);

        // Create the LayoutParams.  Here we set it to cover the
        // full width of the ViewPager, and to wrap content vertically.
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;

        // Create the custom view
        ViewPagerIndicator circleIndicator = new ViewPagerIndicator(this);
        circleIndicator.setMinimumHeight(30);
        circleIndicator.setGravity(20);
        circleIndicator.setDotRadius(13);
        circleIndicator.setDotPadding(17);
        circleIndicator.setClickable(true);

        ctx=this;

        // Finally add the indicator to the ViewPager with the desired params
        viewPager.addView(circleIndicator, params);
    }

    private void addFragmentsAndAdapterToViewPager(ViewPager viewPager) {
        // Pages appear in the order they are added, so index 2 is RegistrationStep4, the page that
        // the listener below refreshes.
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new RegistrationStep1());
        adapter.addFragment(new RegistrationStep2());
        adapter.addFragment(new RegistrationStep4());
        viewPager.setAdapter(adapter);
        addOnPageChangeListeners(viewPager);
    }

    /**
     * Tracks the viewPager; when the last page is selected its fragment is detached and re-attached so it is redrawn.
     * @param viewPager viewPager holding fragments with ImageViews
     */
    private void addOnPageChangeListeners(final ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Index 2 is the last of the three pages added above; adding or removing a page
                // changes which page this catches.
                if(position==2) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    PagerAdapter adapter = (PagerAdapter) viewPager.getAdapter();
                    Fragment lastFragment = adapter.getLastFragment();

                    // Detaching and re-attaching in one transaction makes the fragment rebuild its
                    // view each time the page is selected, instead of reusing the view the pager
                    // first created.
                    ft.detach(lastFragment).attach(lastFragment).commit();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // NEW_TASK together with CLEAR_TASK empties the current task before ProfilesActivity
        // starts, so the registration screens do not stay on the back stack.
        Intent backToWelcome=new Intent(this, ProfilesActivity.class);
        backToWelcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backToWelcome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        backToWelcome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(backToWelcome);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    /**
     * Validates the name and age inputs, stores them and submits the Profile to the server.
     * @param view mView
     */
    public void onChangePageClick(View view){
        // The validator is rebuilt with both rules on each click; when either field fails,
        // validate() returns false and nothing below runs.
        formValidation = new AwesomeValidation(ValidationStyle.BASIC);
        // Letters and spaces with at most one dot after the first run: "Mary J. Lee" passes, but
        // "J.R. Lee" has two dots and fails.
        formValidation.addValidation(this,R.id.editName,"^[A-Za-z\\s]{1,}[\\.]{0,1}[A-Za-z\\s]{0,}$",R.string.nameerror);
        // The age must be digits with no leading zero. A digit string too long for int makes
        // parseInt throw, and the catch below shows the age range toast.
        formValidation.addValidation(this,R.id.editAge,"[1-9][0-9]*",R.string.ageerror);
        if(formValidation.validate()) {
            try {
                // The activity's findViewById searches the whole window, so these lookups reach
                // the inputs inside RegistrationStep1's page.
                fullNameEt = (EditText) findViewById(R.id.editName);
                ageEt = (EditText) findViewById(R.id.editAge);
                sampleQuestionAnswer = (EditText) findViewById(R.id.sampleQuestion);
                int age = Integer.parseInt(ageEt.getText().toString().trim());
                // Ages 6 to 16 pass, and then 15 and 16 are stored as 14. For example, "16" passes
                // the range check and is saved as "14", while "5" or "17" gets the range toast.
                if (age >= 6 && age <= 16) {
                    if (age > 14) {
                        age = 14;
                    }
                    Statistics.saveName(fullNameEt.getText().toString().trim());
                    Statistics.saveAge(age + "");
                    Statistics.saveParentCode(Statistics.getParentCode());
                    // submitProfile reads the name and age back from Statistics, so these saves
                    // must come first.
                    submitProfile();
                } else {
                    showErrorToast(Statistics.getLanguage().equalsIgnoreCase("ENG") ? "Please enter age within 6-16 age range" : "Tafadhali chagua umri kati ya miaka 6-16");
                }
            } catch (NumberFormatException e) {
                showErrorToast(Statistics.getLanguage().equalsIgnoreCase("ENG") ? "Please enter age within 6-16 age range" : "Tafadhali chagua umri kati ya miaka 6-16");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves to the next fragment of the {@link ViewPager} initialised on this activity.
     * @param view
     */
    public void onNextFragmentClick(View view) {
        // ViewPager clamps an index past the last page, so on the final page this leaves the page
        // unchanged.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);

    }

    public void onNextFragmentClick() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    /**
     * Moves forward by number pages; postProfileResult calls this with 1 after a successful save.
     */
    public void onNextFragmentClick(int number) {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + number, true);
    }

    /**
     * Serves the pager from a list of fragments kept in insertion order, looked up by index.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragmentList = new ArrayList<>();

        private PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE reports every item's position as unknown, so notifyDataSetChanged
            // makes the pager destroy and recreate all pages instead of keeping them.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        public void getNextItem(int position) {
            setPrimaryItem(null,position,getItem(position));

        }

        public void addFragment(Fragment fragment) {
            fragmentList.add(fragment);
        }

        public Fragment getLastFragment() {
            // Throws when the list is empty; here three fragments are added before the pager can
            // select any page.
            return fragmentList.get(fragmentList.size() - 1);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }
    }


    private void submitProfile() {
        AQuery aq = new AQuery(this);
        mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(true);
        mDialog.setMessage("Please wait....");
        mDialog.show();

        // When the text is missing or empty, answer stays "", so the profile never receives a null
        // response.
        boolean isNull=sampleQuestionAnswer.getText()==null || sampleQuestionAnswer.getText().toString().equalsIgnoreCase("") || sampleQuestionAnswer.getText().toString()==null;
        answer="";
        if(!isNull){
            answer=sampleQuestionAnswer.getText().toString();
        }
        profile.setSampleQuestionResponse(answer);
        profile.setParentaccount(Statistics.getParentCode());
        profile.setName(Statistics.getName());
        // The age comes from Statistics, already limited, so an entry of 16 is sent as 14.
        profile.setAge(Integer.parseInt(Statistics.getAge()));
        profile.setLanguage(Statistics.getLanguage());
        try {
            final JSONObject data = new JSONObject();
            data.put("name", profile.getName());
            data.put("age", profile.getAge());
            // The sample-question answer travels under the "parentsno" key.
            data.put("parentsno", profile.getSampleQuestionResponse());
            data.put("parentaccount", profile.getParentaccount());
            data.put("language",profile.getLanguage());
            // First request: its JSON reply must contain a "country" string, and the profile is
            // posted only after that reply arrives.
            String url="http://ip-api.com/json";
            // A new queue is made for each submission; both listeners stop it because it holds
            // only this request.
            RequestQueue reqQueue= Volley.newRequestQueue(this);
            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.GET, url, "", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The lookup is this queue's only request, so its threads end here.
                    reqQueue.stop();
                    try {
                        if(response==null){
                            mDialog.dismiss();
                            promptPlayerWithPopup();
                        }else {
                            Utils.log(response.toString());
                            String country = response.getString("country");
                            // Spaces become underscores in the posted country, so "United Kingdom"
                            // is sent as "United_Kingdom", while the Profile keeps the unchanged
                            // text.
                            country=country.replace(" ","_");
                            data.put("country",country);
                            profile.setCountry(response.getString("country"));
                            Map<String, String> postData = new HashMap<>();
                            // The whole payload goes as a single form field, "params", that holds
                            // the JSON text.
                            postData.put("params", data.toString());
                            String url = "https://quiz-backend.example/app/?json=app/create_new_profile";
                            aq.ajax(url, postData, JSONObject.class, new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                    mDialog.dismiss();
                                    if (json != null) {
                                        // Only a status of "ok", in any letter case, counts as
                                        // success; postProfileResult checks it again.
                                        if (json.optString("status").equalsIgnoreCase("ok")) {
                                            Utils.log("About to pass value to postProfile");
                                            Utils.log(json.toString());
                                            postProfileResult(json);
                                        } else {
                                            Utils.log("Returned JSON is wrong!");
                                            promptPlayerWithPopup();
                                        }
                                    } else {
                                        Utils.log("Returned JSON is null!");
                                        promptPlayerWithPopup();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        mDialog.dismiss();
                        promptPlayerWithPopup();
                        e.printStackTrace();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // When the lookup fails, the profile is never posted.
                    reqQueue.stop();
                    mDialog.dismiss();
                    promptPlayerWithPopup();
                    VolleyLog.e("Error: ", error.getMessage());
                }
            });
            reqQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            mDialog.dismiss();
            showErrorToast(Statistics.getLanguage().equalsIgnoreCase("ENG") ? "Cannot save Profile now. Please try again later" : "Imeshindikana kuhifadhi wasifu, Tafadhali jaribu tena");
            Utils.log("Error posting Profile: " + e.getMessage());
        }
    }

    /**
     * Shows a notice that touch-outside and back cannot close, kept in noInternetPrompt; a Handler
     * dismisses it after 5000 ms.
     */
    private void promptPlayerWithPopup() {
        noInternetPrompt = new Dialog(this);
        noInternetPrompt.setContentView(R.layout.activity_prompt_user_about_data);
        noInternetPrompt.setCanceledOnTouchOutside(false);
        noInternetPrompt.setCancelable(false);
        Typeface myFont = Typeface.createFromAsset(this.getAssets(), "fonts/OogieBoogie.ttf");
        TextView title = (TextView) noInternetPrompt.findViewById(R.id.heading);
        TextView text1 = (TextView) noInternetPrompt.findViewById(R.id.text1);
        TextView text2 = (TextView) noInternetPrompt.findViewById(R.id.text2);
        TextView text3 = (TextView) noInternetPrompt.findViewById(R.id.text3);
        title.setTypeface(myFont);
        title.setText("--- Note ---");
        text1.setText("We couldn't create profile. It");
        text2.setText("is possible the reason is that");
        text3.setText("you don't have internet.");
        noInternetPrompt.show();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (noInternetPrompt != null)
                    noInternetPrompt.dismiss();
            }
        }, 5000);
    }

    /**
     * @param result The result Json object provided by the Server after adding profile to the cloud storage
     */
    private void postProfileResult(JSONObject result) {
        boolean isEnglish = Statistics.getLanguage().equalsIgnoreCase("ENG");
        Utils.log("Checking null outside");
        if (result != null) {
            Utils.log("Checking if null inside");
            String status = result.optString("status");
            if (status.equalsIgnoreCase("ok")) {
                // optLong returns 0 when "data" or "ageId" is missing or not numeric, and that 0
                // is then stored as the id.
                long id = result.optLong("data");
                long ageId=result.optLong("ageId");
                Utils.log("User Id " + id);
                profile.setId(id);
                profile.setAgeId(ageId);
                profile.save();
                // An id of 42 gives the key "42_RESPONSE_VARIABLE", under which the answer is
                // saved.
                String key = id + "_RESPONSE_VARIABLE";
                Utils.log("Player key for Code: " + key);
                Statistics.saveUserResponse(key,answer);
                Statistics.saveProfile(id+"");
                Statistics.saveAge(profile.getAge()+"");
                Statistics.saveLanguage(profile.getLanguage());
                Statistics.saveAgeId(profile.getAgeId());

                showErrorToast(isEnglish?"Your Profile has been saved":"Wasifu wako umehifadhiwa");
                // After the success toast, the pager moves one page past the form.
                onNextFragmentClick(1);

            } else {
                showErrorToast(isEnglish ? "Sorry, we cannot save Profile now" : "Samahani, hatuwezi kuhifadhi wasifu sasa");
                Utils.log("Cannot save Profile now: " + result.optString("message"));
            }
        } else {
            showErrorToast(isEnglish ? "Sorry, we cannot save Profile now" : "Samahani, hatuwezi kuhifadhi wasifu sasa");
            Utils.log("Cannot save Profile now. No Data From Server");
        }
    }

    private void showErrorToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
