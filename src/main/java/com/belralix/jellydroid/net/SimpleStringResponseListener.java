/*
 * Same no-op base as the JSON variant, for ApiHelper.StringResponseListener callbacks receiving a
 * String result.
 */
package com.belralix.jellydroid.net;

public abstract class SimpleStringResponseListener implements ApiHelper.StringResponseListener {
    @Override
    public void onCompleteBackground(String result, AjaxStatus status) {}

    @Override
    public void onComplete(String result, AjaxStatus status) {}
}
