/*
 * Callbacks through which a captcha dialog reports verification events.
 */
package com.welronia.captcha;

public interface QPCaptchaListener {
    void onLoaded();

    void onSuccess(String response);

    void onFail(String errorInfo);

    void onError(String errorInfo);

    void onCancel();
}
