/*
 * Wraps the Yandex AppMetrica SDK in a single enum instance. init builds a config from the key and
 * activates the SDK with activity auto-tracking. If the SDK rejects the key, init returns before
 * activation. The other methods forward events and errors to the static SDK calls.
 * sendPushTokenEvent packs a key/value pair into JSON and sends it under PUSH_EVENT through
 * sendEvent.
 */
package com.jalsatix.doki.network.yandex;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import org.json.JSONException;
import org.json.JSONObject;

public enum MyAppMetrica {
    Instance;

    public static final String PUSH_EVENT = "PUSH_EVENT";

    public void init(Context applicationContext, String metricId) {
        YandexMetricaConfig config;
        try {
            config = YandexMetricaConfig.newConfigBuilder(metricId).build();
        } catch (IllegalArgumentException e) {
            // The SDK refuses a key that AppMetrica did not issue (the shipped key is a placeholder):
            // the app then runs without analytics.
            Log.e("LOG_AM", e.getMessage());
            return;
        }
        YandexMetrica.activate(applicationContext, config);
        // Auto-tracking takes an Application, so the application context is cast; a context that
        // is not an Application would throw ClassCastException here.
        YandexMetrica.enableActivityAutoTracking((Application) applicationContext.getApplicationContext());
    }

    public void sendEvent(String eventName, String eventValue) {
        Log.d("LOG_AM", "sendEvent " + eventName + " value -> " + eventValue);
        YandexMetrica.reportEvent(eventName, eventValue);
    }

    public void reportError(String message, Throwable e) {
        YandexMetrica.reportError(message, e);
    }

    public void sendPushTokenEvent(String tokenKey, String tokenValue) {
        try {
            // For example, ("token", "abc") becomes {"token":"abc"}. A null key makes put throw
            // JSONException, which is only printed, so no event is sent.
            String event = new JSONObject().put(tokenKey, tokenValue).toString();
            sendEvent(PUSH_EVENT, event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
