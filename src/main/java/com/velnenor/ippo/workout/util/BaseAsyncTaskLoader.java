package com.velnenor.ippo.workout.util;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * An AsyncTaskLoader that loads when started and keeps its last result, which it hands to a
 * newly started client instead of loading again. Subclasses supply loadInBackground().
 */
public abstract class BaseAsyncTaskLoader<T> extends AsyncTaskLoader<T> {

    private T mData;

    public BaseAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
