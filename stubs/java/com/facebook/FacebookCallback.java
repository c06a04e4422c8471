// Stand-in for the Facebook SDK (not served by Maven Central): FacebookCallback, the result
// listener of a Facebook operation.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
