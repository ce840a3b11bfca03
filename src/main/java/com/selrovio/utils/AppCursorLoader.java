package com.selrovio.utils;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loads a cursor obtained from a CursorSupplier.
 */
public class AppCursorLoader extends AsyncTaskLoader<Cursor> {
    /**
     * Hands the cursor to the superclass first, then closes it.
     */
    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
        closeCursor(cursor);
    }
    
    private CursorSupplier cursorSupplier;
    /**
     * The last delivered cursor. This loader closes it when it is replaced or in onReset().
     */
    private Cursor mCursor;
    
    public interface CursorSupplier{
        Cursor provideCursor();
    }
    
    public AppCursorLoader(Context context, CursorSupplier supplier) {
        super(context);
        cursorSupplier = supplier;
    }
    
    public Cursor loadCursor() {
    	if(cursorSupplier != null)
    		return cursorSupplier.provideCursor();
    	else
    		return null;
    }
    
    /**
     * If isReset() is true, the incoming cursor is closed instead of kept. Otherwise it replaces
     * mCursor, and the previous cursor is closed only if it is a different object, so the held
     * cursor is never closed.
     */
    @Override
    public void deliverResult(Cursor data) {
        if(isReset()) {
            closeCursor(data);
            return;
        }
        
        Cursor cursor = mCursor;
        mCursor = data;
        
        if(isStarted())
            super.deliverResult(data);
        
        // Destroy oldCursor if it isn't swapped already. (Not this one)
        if(cursor != null && cursor != mCursor)
            closeCursor(cursor);
    }

    // ------------------------------------------------------------------------
    
    @Override
    public Cursor loadInBackground() {
        
    	Cursor cursor = null;
    	if(cursorSupplier != null)
    		cursor = cursorSupplier.provideCursor();

		return cursor;
    }
    
	/**
     * Starts an asynchronous load of the cursor. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still
     * valid the result may be passed to the callbacks immediately.
     * 
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        
    	// A held cursor is delivered again at once. A new load starts only when no cursor is held
    	// or when takeContentChanged() is true.
    	if(mCursor != null) {
            deliverResult(mCursor);
        }
    	
        if(takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
    	
    	// onStopLoading() runs first; then the held cursor is closed and the reference dropped.
    	onStopLoading();
        
        Cursor cursor = mCursor;
        if (cursor != null) {
        	closeCursor(cursor);
        	mCursor = null;
        }        
        // drop reference, re-created on the next load if needed.
    }
    
    private void closeCursor(Cursor cursor) {
        // Accepts null.
        if(cursor != null)
            cursor.close();
    }
}
