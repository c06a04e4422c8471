package com.renravel.zbim;

/**
 * Basic interface implemented by objects that expect to receive the result of a database query.
 */
interface DatabaseQueryResultListener {

    /**
     * Called when the method return value has been successfully computed.
     *
     * @param result The resulting object that goes along with the success callback, if any (if no
     *               return value is expected, should be {@code null}).
     */
    void onSuccess(Object result);

    /** Called when the method failed to return a successful result. */
    void onFailure();
}
