/*
 * Holds the options for one verification as a fluent builder, where each setter returns the same
 * object so calls chain, as in new QPCaptchaConfig(ctx).setCallback(l).setWidth(600). Defaults are
 * set at construction: width is the screen width in pixels, alpha is 0.5, the loading view is
 * shown and the language is zh-CN. expired stays 0, and the callback, language pack and username
 * stay null until set. No setter checks its value; each keeps what it is given.
 */
package com.welronia.captcha;

import android.content.Context;

import org.json.JSONObject;

public class QPCaptchaConfig {
    private final Context context;
    private QPCaptchaListener callback;
    private int width;
    private float alpha = 0.5f;
    private boolean showLoadingView = true;
    private JSONObject langPackModel;
    private int expired;
    private String lang = "zh-CN";
    private String username;

    public QPCaptchaConfig(Context context) {
        this.context = context;
        // The display's full pixel width is read once here; a later setWidth replaces it.
        this.width = context.getResources().getDisplayMetrics().widthPixels;
    }

    public Context getContext() {
        return context;
    }

    public QPCaptchaListener getCallback() {
        return callback;
    }

    public QPCaptchaConfig setCallback(QPCaptchaListener callback) {
        this.callback = callback;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public QPCaptchaConfig setWidth(int width) {
        this.width = width;
        return this;
    }

    public float getAlpha() {
        return alpha;
    }

    public QPCaptchaConfig setAlpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public boolean isShowLoadingView() {
        return showLoadingView;
    }

    public QPCaptchaConfig setShowLoadingView(boolean showLoadingView) {
        this.showLoadingView = showLoadingView;
        return this;
    }

    public JSONObject getLangPackModel() {
        return langPackModel;
    }

    public QPCaptchaConfig setLangPackModel(JSONObject langPackModel) {
        this.langPackModel = langPackModel;
        return this;
    }

    public int getExpired() {
        return expired;
    }

    public QPCaptchaConfig setExpired(int expired) {
        this.expired = expired;
        return this;
    }

    public String getLang() {
        return lang;
    }

    public QPCaptchaConfig setLang(String lang) {
        this.lang = lang;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public QPCaptchaConfig setUsername(String username) {
        this.username = username;
        return this;
    }
}
