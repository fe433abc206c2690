// Stand-in for com.basgeekball.awesomevalidation.ValidationStyle (not served by any registry here).
// Only BASIC is used: errors are shown on the fields themselves (EditText.setError).
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    BASIC
}
