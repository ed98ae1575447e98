// Stand-in for the in-app feedback dialog: not served by any registry here. A plain AlertDialog
// built from FeedbackSettings: title, text, a comment box with the hint, cancel and send. There is
// no feedback server: send logs the comment and closes the dialog. The key is not used.
package com.suredigit.inappfeedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

public class FeedbackDialog {

    private static final String TAG = "FeedbackDialog";

    private final Activity mActivity;
    private final FeedbackSettings mSettings;

    public FeedbackDialog(Activity activity, String apiKey, FeedbackSettings settings) {
        mActivity = activity;
        mSettings = settings;
    }

    public void show() {
        final EditText comment = new EditText(mActivity);
        comment.setHint(mSettings.getYourComments());

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mSettings.getTitle());
        builder.setMessage(mSettings.getText());
        builder.setView(comment);
        builder.setNegativeButton(mSettings.getCancelButtonText(), null);
        builder.setPositiveButton(mSettings.getSendButtonText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "Feedback: " + comment.getText().toString());
            }
        });
        builder.create().show();
    }
}
