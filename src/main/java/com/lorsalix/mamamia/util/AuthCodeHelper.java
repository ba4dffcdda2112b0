/*
 * Limits authentication-code requests to one per minute. The time of the last successful request
 * is kept in the app's PreferenceStore, and requestAuthCode checks it before starting a
 * RequestThread. remainingCooldown derives the wait still left from the same stored value.
 * Outcomes reach AuthCodeCallback: onCooldown is called directly, and onSuccess or onFailure is
 * called from the request's listener.
 */
package com.lorsalix.mamamia.util;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.http.RequestThread;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthCodeHelper {

    private static final String authCodeTimeKey = "KEY_LAST_GET_AUTH_CODE_SUCCESS_TIME";
    /**
     * The cooldown is 60,000 ms, counted from the last successful request only.
     */
    private static final long authCodeIntervalMillis = 60 * 1000;

    /**
     * 获取剩余验证码冷却时间毫秒数
     * @return 返回毫秒数
     */
    public static long remainingCooldown(){
        PreferenceStore prefs = AppMain.getInstance().getPrefs();
        long lastTimeMillis = prefs.getLong(authCodeTimeKey, -1);
        long currentTimeMillis = System.currentTimeMillis();

        // A result of zero or less means no cooldown. For example, a last success 20 s ago gives
        // 60000 - 20000 = 40000 ms, and the -1 default with no stored time gives a large negative
        // value.
        return authCodeIntervalMillis - (currentTimeMillis - lastTimeMillis);
    }

    public static void requestAuthCode(String mobile, final AuthCodeCallback callback){
        final PreferenceStore prefs = AppMain.getInstance().getPrefs();
        // 判断时间
        long lastTimeMillis = prefs.getLong(authCodeTimeKey, -1);
        long currentTimeMillis = System.currentTimeMillis();

        // Because this uses <=, exactly 60,000 ms after a success still counts as cooling down.
        // Failures never store a time, so a failed request can be retried at once.
        if (currentTimeMillis - lastTimeMillis <= authCodeIntervalMillis) {
            // 冷却时间
            callback.onCooldown();
            return;
        }


        RequestThread requestThread = new RequestThread(
                "getauthenticationcode",
                mobile,
                new RequestThread.ResponseListener() {
                    @Override
                    public boolean onResponse(String content) {
                        try {
                            JSONObject object = new JSONObject(content);
                            int code = object.getInt("code");
                            // Only code 1000 stores a new timestamp and reports success. Any other
                            // code, or content without an integer code, ends in onFailure.
                            if(code == 1000){
                                // 验证码成功获取
                                long currentTimeMillis = System.currentTimeMillis();
                                prefs.putLong(authCodeTimeKey, currentTimeMillis);
                                callback.onSuccess(currentTimeMillis);
                            }else{
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }

                        return false;
                    }

                    @Override
                    public boolean onError(String message) {
                        callback.onFailure();
                        return false;
                    }

                    @Override
                    public boolean onStreamReceived(InputStream inputStream, int length) {
                        return false;
                    }
                });

        requestThread.start();
    }

    public interface AuthCodeCallback{
        void onSuccess(long lastTimeMillis);
        void onCooldown();
        void onFailure();
    }
}
