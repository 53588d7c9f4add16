package com.cydevik.youtubetomp3.utils

import android.content.Context
import android.widget.Toast
import java.util.regex.Pattern

class Utils {
    companion object {
        // Checks if a string is equal to null or is empty
        // @param s - String
        // @return Boolean - True if s is null or empty, False otherwise
        fun isStringNullOrEmpty(s: String?): Boolean {
            // Trimming makes whitespace-only input count as empty, so "  " returns true.
            if (s == null || s.trim().isEmpty()) {
                return true
            }
            return false
        }

        // Display a toast
        // @param context    - Context - the context of the view you want to display the Toast (usually inside an Activity or Fragment, it should represent: "this")
        // @param message    - String - the message to display in the Toast
        // @param length     - Int - the length of time to display the Toast (Toast.LENGTH_SHORT or Toast.LENGTH_LONG)
        fun displayToast(context: Context?, message: String, length: Int) {
            Toast.makeText(context, message, length).show()
        }

        // Check if URL is youtube video
        // @param s - String - the url to check
        // @return Boolean - True if url represents a youtube video
        fun isValidVideoUrl(s: String): Boolean {
            if (isStringNullOrEmpty(s)) return false
            return checkIfStringMatchesRegEx(s, "^(https?://)?((www\\.)?youtube\\.com|youtu\\.be)/.+\$")
        }

        // Checks if given string matches given regular expression
        // @param str   - String - the string the check
        // @param regex - String - the string representing the regular expression
        // @return Boolean - True if given string matches given regular expression, False otherwise
        private fun checkIfStringMatchesRegEx(str: String, regex: String): Boolean {
            if (isStringNullOrEmpty(str)) return false

            val pattern = Pattern.compile(regex)
            val matcher = pattern.matcher(str)

            // matches() requires the whole string to fit the pattern, not just a substring.
            return matcher.matches()
        }
    }
}
