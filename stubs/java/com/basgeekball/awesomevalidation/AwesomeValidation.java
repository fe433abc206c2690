// Stand-in for com.basgeekball.awesomevalidation.AwesomeValidation (not served by any registry
// here), BASIC style: each registered EditText's whole text must match its regex, otherwise the
// field shows the error string.
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class AwesomeValidation {

    private static class Rule {
        final Activity activity;
        final int viewId;
        final Pattern pattern;
        final int errorMessageRes;

        Rule(Activity activity, int viewId, Pattern pattern, int errorMessageRes) {
            this.activity = activity;
            this.viewId = viewId;
            this.pattern = pattern;
            this.errorMessageRes = errorMessageRes;
        }
    }

    private final ArrayList<Rule> rules = new ArrayList<Rule>();

    public AwesomeValidation(ValidationStyle style) {
    }

    public void addValidation(Activity activity, int viewId, String regex, int errorMessageRes) {
        rules.add(new Rule(activity, viewId, Pattern.compile(regex), errorMessageRes));
    }

    /** Marks every failing field with its error and clears the others; true if all pass. */
    public boolean validate() {
        boolean valid = true;
        for (Rule rule : rules) {
            EditText editText = (EditText) rule.activity.findViewById(rule.viewId);
            if (rule.pattern.matcher(editText.getText()).matches()) {
                editText.setError(null);
            } else {
                editText.setError(rule.activity.getString(rule.errorMessageRes));
                valid = false;
            }
        }
        return valid;
    }
}
