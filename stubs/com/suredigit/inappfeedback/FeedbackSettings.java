// Stand-in for the in-app feedback settings: not served by any registry here. It holds the texts
// the app sets for FeedbackDialog.
package com.suredigit.inappfeedback;

public class FeedbackSettings {

    private String mTitle;
    private String mText;
    private String mYourComments;
    private String mCancelButtonText;
    private String mSendButtonText;

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setText(String text) {
        mText = text;
    }

    /**
     * Not kept: the plain dialog has no radio buttons.
     */
    public void setRadioButtons(boolean radioButtons) {
    }

    /**
     * Not kept: the plain dialog gets no replies.
     */
    public void setReplyTitle(String replyTitle) {
    }

    /**
     * The hint shown in the comment box.
     */
    public void setYourComments(String yourComments) {
        mYourComments = yourComments;
    }

    public void setCancelButtonText(String cancelButtonText) {
        mCancelButtonText = cancelButtonText;
    }

    public void setSendButtonText(String sendButtonText) {
        mSendButtonText = sendButtonText;
    }

    String getTitle() {
        return mTitle;
    }

    String getText() {
        return mText;
    }

    String getYourComments() {
        return mYourComments;
    }

    String getCancelButtonText() {
        return mCancelButtonText;
    }

    String getSendButtonText() {
        return mSendButtonText;
    }
}
