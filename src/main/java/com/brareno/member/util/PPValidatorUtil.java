package com.brareno.member.util;

import android.text.TextUtils;
import android.util.Patterns;

import com.brareno.member.api.model.MemberAttribute;

import java.util.regex.Pattern;

/**
 * Format checks of member values before they go to the server.
 */
public class PPValidatorUtil {
    /** 8 to 16 characters with at least one letter and one digit (pp_signup_pass_wrong_detail). */
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)\\S{8,16}$");

    public static boolean isValidMemberAttrFormat(MemberAttribute attribute, String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        switch (attribute) {
            case EMAIL:
                return Patterns.EMAIL_ADDRESS.matcher(value).matches();
            case PASSWORD:
                return PASSWORD.matcher(value).matches();
            default:
                return false;
        }
    }
}
