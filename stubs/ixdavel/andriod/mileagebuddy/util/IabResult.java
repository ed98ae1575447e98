// Stand-in for the in-app billing result: whether a billing call succeeded, and a message.
package ixdavel.andriod.mileagebuddy.util;

public class IabResult {

    private final boolean mSuccess;
    private final String mMessage;

    public IabResult(boolean success, String message) {
        mSuccess = success;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isFailure() {
        return !mSuccess;
    }

    public String getMessage() {
        return mMessage;
    }
}
