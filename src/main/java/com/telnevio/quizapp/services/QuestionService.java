/*
 * Downloads the questions for one subject and stores each question that is new, together with its
 * answer options, using the ORM models. onHandleIntent takes the subject id from the intent, and
 * the work happens in the AQuery callback. The callback sets Constants.downloadLength to the item
 * count and raises Constants.downloadProgress for each non-French item it looks up.
 * Multiple-choice items are checked by isAnswerDuplicated, which picks how the correct option is
 * found. Other items get true/false options plus a no-answer option in English or Kiswahili.
 */
package com.telnevio.quizapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.Constants;
import com.telnevio.quizapp.Utils;
import com.telnevio.quizapp.model.AnswerOptions;
import com.telnevio.quizapp.model.Questions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionService extends IntentService {

    public static final String TAG = "QuestionService";
    /**
     * Set from the intent on each call and placed directly into the request URL.
     */
    private String subjectId;

    public QuestionService() {
        super("QuestionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing extra leaves this null, and it is then added to the URL as the text "null".
        subjectId = intent.getStringExtra("subjectId");
        AQuery aQuery = new AQuery(this);
        String url_json = "https://quizapp.example/portal/?json=portal/get_questions_by_subject&subject=" + subjectId;
        Utils.log("Loading Questions From Server");


        // Gathers the questions created during this callback; it lives only as long as this call.
        final List<Questions> questions = new ArrayList<>();
        Utils.log("SUBJECT ID "+ subjectId);

        // The request is only started here; the callback runs later, after onHandleIntent has
        // returned.
        aQuery.ajax(url_json, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null) {
                    Log.d(TAG, "The json object length is :" + json.length());
                    Log.d(TAG, "The json object is : " + json.toString());
                }
                try {
                    Utils.log("The url " + url);

                    // A null json or a response without status or data throws and stores nothing;
                    // an item missing a key is skipped in the loop below.
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray array = json.getJSONArray("data");
                        Utils.log("DOWNLOAD ARRAY LENGTH: "+array.length());

                        // set the downloadSize to array.length()
                        Constants.downloadLength = array.length();

                        for (int i = 0, count = array.length(); i < count; i++) {
                            Questions question = null;
                            try {
                                JSONObject object = array.getJSONObject(i);

                                // The match is exact and case-sensitive, so "french" would be
                                // treated like any other language.
                                if ("French".equals(object.getString("language"))) {
                                    // French questions are skipped
                                    Utils.log("Language : " + object.getString("language"));

                                } else {
                                    long qid = object.getLong("id");
                                    JSONObject questionContent = object.getJSONObject("questionContent");
                                    JSONObject solutionsContent = object.getJSONObject("solutionContent");
                                    JSONObject subTopic = object.getJSONObject("hierarchy");
                                    Utils.log("Language: " + object.getString("language"));
                                    Utils.log("Question: " + questionContent.getJSONArray("question").get(0).toString());

                                    // A question is identified by server id and language together,
                                    // so the same id in two languages gives two rows.
                                    List<Questions> questionsList = Select.from(Questions.class)
                                            .where(Condition.prop("serverqid").eq(qid))
                                            .where(Condition.prop("language").eq(object.getString("language")))
                                            .list();

                                    // Raised for every non-French item that got this far, whether
                                    // or not the question is new.
                                    Constants.downloadProgress += 1;
                                    // verify if the questions already exists in the table
                                    if (questionsList.isEmpty()) {
                                        String explanation;
                                        String difficulty;
                                        // A missing topic_id or subject_id in "hierarchy" throws
                                        // before or during the build, and the catch then handles
                                        // the item.
                                        Long subtopic_id = subTopic.getLong("topic_id");
                                        question = new Questions();
                                        question.setServerqid(qid);
                                        question.setLanguage(object.getString("language"));
                                        // Only the first element of the question array is kept.
                                        question.setQuestion(questionContent.getJSONArray("question").get(0).toString());
                                        // extra logging is done for this one question
                                        boolean isTracedQuestion = questionContent.getJSONArray("question").get(0).toString()
                                                .equalsIgnoreCase("A shape with nine sides is called?");

                                        // Stored as null when the explanation array is empty.
                                        explanation = solutionsContent.getJSONArray("explanation").optString(0, null);
                                        difficulty = object.getString("difficulty");

                                        question.setExplanation(explanation);
                                        question.setDifficultylevel(difficulty);
                                        // Set for true/false items as well; the item's type
                                        // decides only how the options are built.
                                        question.setMultipleChoice(true);
                                        question.setSubject(subTopic.getLong("subject_id"));
                                        question.setSubtopic(subtopic_id);
                                        questions.add(question);
                                        // save question;
                                        long questionid = question.save();

                                        // The question is already saved at this point, so its id
                                        // can be given to each option.
                                        if (object.getString("type").equalsIgnoreCase("Multiple Choice")) {
                                            // create a new array to hold the answer options yet to be saved

                                            List<AnswerOptions> answerOptions = new ArrayList<>();
                                            AnswerOptions option;

                                            JSONArray answers = questionContent.getJSONArray("answerChoices");
                                            if (isTracedQuestion) {
                                                Utils.log("Answer Options " + answers.toString());
                                            }

                                            // check if there are duplicate predefined options in the response arrays
                                            boolean areDuplicatedAnswers = isAnswerDuplicated(answers);

                                            // Distinct options: the correct one is chosen by
                                            // zero-based position. Example: an answer of ["2"]
                                            // marks the third option correct and the rest
                                            // incorrect.
                                            if (!areDuplicatedAnswers) {
                                                for (int j = 0; j < answers.length(); j++) {
                                                    JSONObject obj = answers.getJSONObject(j);
                                                    JSONArray correctAnswers = solutionsContent.getJSONArray("answer");

                                                    String ans = obj.getString("content");
                                                    ans = Html.fromHtml(ans).toString();

                                                    if (isTracedQuestion) {
                                                        Utils.log("Correct Answer Index: " + correctAnswers.toString());
                                                    }

                                                    // A non-numeric answer throws here after earlier
                                                    // options were saved; the catch then removes the
                                                    // question and its options.
                                                    int corrAns = Integer.parseInt(correctAnswers.get(0).toString());
                                                    boolean isAnswerCorrect = corrAns == j;

                                                    // create a new option and add an option
                                                    option = new AnswerOptions(isAnswerCorrect, ans, questionid);
                                                    option.save();

                                                    // add the option to one AnswersOptions List
                                                    answerOptions.add(option);

                                                }
                                            } else {
                                                // compare all other options with the first option
                                                String first_option = Html.fromHtml(answers.getJSONObject(0).getString("content")).toString();

                                                // Repeated options: the first option is treated as
                                                // the correct text and is not saved itself. Example:
                                                // ["7","5","7","9"] saves "5" as wrong, "7" as
                                                // correct and "9" as wrong.
                                                for (int j = 1; j < answers.length(); j++) {

                                                    String _option = Html.fromHtml(answers.getJSONObject(j).getString("content")).toString();
                                                    // The comparison ignores case, so "Seven" and
                                                    // "seven" both count as correct.
                                                    boolean isAnswerCorrect = _option.equalsIgnoreCase(first_option);

                                                    if (isAnswerCorrect) {
                                                        if (isTracedQuestion) {
                                                            Utils.log("Correct Answer found: " + _option);
                                                        }
                                                    }

                                                    // create a new option and add an option
                                                    option = new AnswerOptions(isAnswerCorrect, _option, questionid);
                                                    option.save();

                                                    // add the option to one AnswersOptions List
                                                    answerOptions.add(option);
                                                }

                                            }

                                            // set the question's options to the options list
                                            question.setAnswerOptions(answerOptions);
                                        } else {
                                            // accordingly create options for true or false answers
                                            boolean ans = solutionsContent.getBoolean("answer");
                                            // The correct flag is placed on the option matching
                                            // the boolean answer; the option order is the same
                                            // either way.
                                            if (ans) { // i.e. if answer is true

                                                if (object.getString("language").equalsIgnoreCase("English")) {
                                                    AnswerOptions option1 = new AnswerOptions(true, "TRUE", questionid);
                                                    option1.save();

                                                    // add false option
                                                    AnswerOptions option2 = new AnswerOptions(false, "FALSE", questionid);
                                                    option2.save();
                                                } else if (object.getString("language").equalsIgnoreCase("Kiswahili")) {
                                                    AnswerOptions option1 = new AnswerOptions(true, "KWELI", questionid);
                                                    option1.save();

                                                    // add false option
                                                    AnswerOptions option2 = new AnswerOptions(false, "SI KWELI", questionid);
                                                    option2.save();
                                                }
                                            } else { // i.e. if answer is false

                                                if (object.getString("language").equalsIgnoreCase("English")) {
                                                    // add false option as the correct answer
                                                    AnswerOptions option1 = new AnswerOptions(false, "TRUE", questionid);
                                                    option1.save();

                                                    // add true answer
                                                    AnswerOptions option2 = new AnswerOptions(true, "FALSE", questionid);
                                                    option2.save();
                                                } else if (object.getString("language").equalsIgnoreCase("Kiswahili")) {
                                                    // add false option as the correct answer
                                                    AnswerOptions option1 = new AnswerOptions(false, "KWELI", questionid);
                                                    option1.save();

                                                    // add true answer
                                                    AnswerOptions option2 = new AnswerOptions(true, "SI KWELI", questionid);
                                                    option2.save();
                                                }


                                            }

                                            // add no answer
                                            if (object.getString("language").equalsIgnoreCase("English")) {
                                                // Always stored as incorrect, after the two
                                                // true/false options. For a language other than
                                                // English or Kiswahili, no options are stored for a
                                                // true/false item.
                                                AnswerOptions no_answer = new AnswerOptions(false, "No Answer", questionid);
                                                no_answer.save();
                                            } else if (object.getString("language").equalsIgnoreCase("Kiswahili")) {
                                                AnswerOptions no_answer = new AnswerOptions(false, "SIJUI", questionid);
                                                no_answer.save();
                                            }

                                        }
                                        Utils.log(object.getString("language") + " Question Saved");
                                    }

                                }
                            } catch (Exception e) {
                                // The item is skipped, with any part of it already saved, and the items after
                                // it are still stored.
                                e.printStackTrace();
                                // Undoes a half-stored item. This runs only when the question
                                // object was created and reports an id, and the options that point
                                // to that id are deleted before the question.
                                if (question != null && question.getId() != null) {
                                    AnswerOptions.deleteAll(AnswerOptions.class, "question = ?", "" + question.getId());
                                    question.delete();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }


    /**
     * Fewer than four options always returns false. Otherwise this returns true unless every
     * option has a distinct text after stripping markup. An entry that fails to parse is left out
     * of the count.
     */
    private boolean isAnswerDuplicated(JSONArray answers) {

        // Equal texts after markup is stripped fall together in the set, so any repeat makes its
        // size smaller than the array length.
        Set<String> possibleOptions = new HashSet<>();
        int length = answers.length();

        // verify that the question has at least four available options
        boolean isProcedureCarriedOut = length >= 4;

        // this is an indicator that there are duplicate options in
        // the answer options list
        int duplicates_counter = 0;

        // With fewer than four options the loop is skipped and the counter stays 0.
        if (isProcedureCarriedOut) {
            // iterate through the answer options
            for (int j = 0; j < length; j++) {
                try {

                    JSONObject obj = answers.getJSONObject(j);
                    String ans = obj.getString("content");
                    ans = Html.fromHtml(ans).toString();
                    // Example: options "5", "<b>5</b>", "6" and "7" both strip to "5", so the set
                    // holds 3 items against a length of 4.
                    possibleOptions.add(ans);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // verify update the duplicated count
            if (possibleOptions.size() != length) {
                // Raised at most once, so the counter only records whether any duplicate was seen,
                // not how many.
                duplicates_counter++;
            }

        }

        boolean areThereDuplicatedOptions = false;
        if (duplicates_counter != 0) {
            areThereDuplicatedOptions = true;
        }

        return areThereDuplicatedOptions;
    }
}
