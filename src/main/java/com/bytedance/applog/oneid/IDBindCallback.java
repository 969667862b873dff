/*
 * Receives the identities accepted by bindIdentity, or a failure when none are given.
 */
package com.bytedance.applog.oneid;

import org.json.JSONObject;

import app.log.ErrorCallback;

/**
 * bindIdentity 的结果回调。
 */
public interface IDBindCallback extends ErrorCallback {

    void onSuccess(JSONObject result);
}
