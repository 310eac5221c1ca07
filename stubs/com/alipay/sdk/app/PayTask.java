// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (billing SDK not served): no payment is
// made; every order answers resultStatus "6001" (user cancelled), unless a test itself has called
// answerPaidForTest(true), which makes it answer "9000" (paid).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean answerPaid;

    /**
     * The activity is unused here; the real SDK uses it to show its payment screens.
     */
    public PayTask(Activity activity) {
    }

    /** For tests only: whether the following orders answer paid. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /** Runs the order; returns resultStatus, result and memo. Call it off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (answerPaid) {
            result.put("resultStatus", "9000");
            result.put("result", orderInfo + "&success=\"true\"");
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
        }
        return result;
    }
}
