/*
 * Static checks for digit-only strings, email addresses and passwords. The email and password
 * checks also show or hide an error on the given input layout.
 */
package versionx.entryTools.Utils;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

public class Validations {
    public static boolean isNumberValid(String number) {
        // Pattern.matches needs the whole string to be digits, so an empty string or "12a" returns
        // false and "0042" returns true.
        return Pattern.matches("[0-9]+", number);
    }

    public static boolean CheckEmail(TextInputLayout email_edit, String email) {
        if (!TextUtils.isEmpty(email) && isValidEmail(email)) {
            email_edit.setErrorEnabled(false);
            return true;
        } else {
            email_edit.setError("Enter a valid e-mail address !");
            email_edit.setErrorEnabled(true);
            return false;
        }
    }

    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(TextInputLayout passwordEdt, String password) {
        // Length greater than 4 means at least five characters: "abcd" fails and "abcde" passes.
        if (!TextUtils.isEmpty(password) && password.length() > 4) {
            passwordEdt.setErrorEnabled(false);
            return true;
        } else {
            passwordEdt.setError("Enter a valid password!");
            passwordEdt.setErrorEnabled(true);
            return false;
        }
    }
}
