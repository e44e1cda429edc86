/*
 * Wraps AsyncTask so that background work can throw: an exception from doInBackgroundImpl is
 * stored, and on the main thread it goes to onError instead of onResult.
 */
package com.cytalia.via;

import android.content.Context;
import android.os.AsyncTask;

public abstract class ViaAsyncTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    private final Context mContext;
    private Exception mError;

    protected ViaAsyncTask(Context context)
    {
        mContext = context;
    }

    protected abstract Result doInBackgroundImpl(Params... params) throws Exception;

    protected abstract void onError(Exception error);

    protected abstract void onResult(Result result);

    protected Context getContext()
    {
        return mContext;
    }

    @Override
    protected final Result doInBackground(Params... params)
    {
        try
        {
            return doInBackgroundImpl(params);
        }
        catch (Exception e)
        {
            mError = e;
        }
        // After an error the returned null is never used, because onPostExecute checks mError
        // first.
        return null;
    }

    @Override
    protected void onPostExecute(Result result)
    {
        super.onPostExecute(result);

        if (mError == null)
        {
            onResult(result);
        }
        else
        {
            onError(mError);
        }
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Starts each run with no error recorded.
        mError = null;
    }
}
