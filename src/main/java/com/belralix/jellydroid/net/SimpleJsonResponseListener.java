/*
 * Base for ApiHelper.JsonResponseListener with both shown callbacks as no-ops, so subclasses
 * override only those they need.
 */
package com.belralix.jellydroid.net;

import org.json.JSONObject;

public abstract class SimpleJsonResponseListener implements ApiHelper.JsonResponseListener {
    @Override
    public void onCompleteBackground(JSONObject result, AjaxStatus status) {}

    @Override
    public void onComplete(JSONObject result, AjaxStatus status) {}
}
