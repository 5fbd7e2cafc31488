// Stand-in for the ads SDK, which no registry here serves: only the members that this app calls.
// There is no ad network here, so no ad ever loads: a load is answered with error 3, no fill, on
// the main thread, unless a test's own call has chosen another answer code for the next load.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {

    private static final int ERROR_CODE_NO_FILL = 3;
    private static Integer nextLoadAnswer;

    /** For a test's own call only: the error code that answers the next load. */
    public static void answerNextLoadForTest(int errorCode) {
        nextLoadAnswer = errorCode;
    }

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        final int errorCode = nextLoadAnswer != null ? nextLoadAnswer : ERROR_CODE_NO_FILL;
        nextLoadAnswer = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdFailedToLoad(errorCode);
            }
        });
    }

    // No ad ever loads here, so there is none to show.
    public void show(Activity activity, RewardedAdCallback callback) {
    }
}
