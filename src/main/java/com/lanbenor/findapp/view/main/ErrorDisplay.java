/*
 * Shows the "description" value from an AQuery error string as a short toast, or nothing if that
 * key is absent.
 */
package com.lanbenor.findapp.view.main;

import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

public class ErrorDisplay {
 
    public static void errorDiapaly(AjaxStatus status, AQuery aq) {
        String error = status.getError();
        int pos = error.lastIndexOf("\"description\":");
        if (pos > 0) {
            // Skips the 14-character key and drops the last character, so {"description":"bad"}
            // gives "bad" still in quotes, which the two checks below strip.
            String msg = error.substring(pos + 14, error.length() - 1);
            if (msg.substring(0, 1).equals("\"")) {
                msg = msg.substring(1, msg.length());
            }
            if (msg.substring(msg.length() - 1, msg.length()).equals("\"")) {
                msg = msg.substring(0, msg.length() - 1);
            }
            Toast.makeText(aq.getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
