/*
 * Small text checks used for form input.
 */
package com.priretec.priretec.extensions;

import android.text.TextUtils;
import android.util.Patterns;

public class StringOperations {
    /** True for null, empty or only white space. */
    public static boolean checkIfEmpty(CharSequence text) {
        return text == null || TextUtils.getTrimmedLength(text) == 0;
    }

    public static boolean isEmailValid(String email) {
        // Spaces around the text are trimmed before it is matched against Android's email pattern;
        // null is never valid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
