/*
 * Wraps AsyncTask so that subclasses can throw from their background work. doInBackground catches
 * any exception and stores it in mError. onPostExecute then calls exactly one of onResult or
 * onError on the main thread.
 */
package com.cyletra.via;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

public abstract class ViaAsyncTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private final Context mContext;
    private Exception mError;

    protected ViaAsyncTask(Context context) {
        mContext = context;
    }

    protected abstract Result doInBackgroundImpl(Params... sParams) throws ConnectionException,
            IOException;

    @Override
    protected final Result doInBackground(Params... params) {
        Result result = null;
        try {
            result = doInBackgroundImpl(params);
        } catch (Exception e) {
            mError = e;
        }
        return result;

    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (mError == null) {
            onResult(result);
        } else {
            onError(mError);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mError = null;
    }

    protected abstract void onResult(Result result);

    protected abstract void onError(Exception e);

    protected Context getContext() {
        return mContext;
    }

}
