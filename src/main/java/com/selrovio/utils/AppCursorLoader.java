package com.selrovio.utils;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loads a cursor obtained from a CursorSupplier.
 */
public class AppCursorLoader extends AsyncTaskLoader {
    // Raw-typed overrides dispatching to the Cursor versions below.
    @Override
    public void a(Object data) {
        b((Cursor) data);
    }

    @Override
    public void b(Object data) {
        a((Cursor) data);
    }

    /**
     * Hands the cursor to the superclass first, then closes it.
     */
    public void b(Cursor cursor) {
        super.a(cursor);
        closeCursor(cursor);
    }
    
    private CursorSupplier cursorSupplier;
    /**
     * The last delivered cursor. This loader closes it when it is replaced or in t().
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
     * If j() is true, the incoming cursor is closed instead of kept. Otherwise it replaces
     * mCursor, and the previous cursor is closed only if it is a different object, so the held
     * cursor is never closed.
     */
    public void a(Cursor data) {
        if(j()) {
            closeCursor(data);
            return;
        }
        
        Cursor cursor = mCursor;
        mCursor = data;
        
        if(h())
            super.b(data);
        
        // Destroy oldCursor if it isn't swapped already. (Not this one)
        if(cursor != null && cursor != mCursor)
            closeCursor(cursor);
    }

    // ------------------------------------------------------------------------
    
    @Override
    public Cursor d() {
        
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
    protected void l() {
        
    	// A held cursor is delivered again at once. A new load starts only when no cursor is held
    	// or when u() is true.
    	if(mCursor != null) {
            a(mCursor);
        }
    	
        if(u() || mCursor == null) {
            n();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void p() {
        m();
    }

    @Override
    protected void t() {
    	
    	// p() runs first; then the held cursor is closed and the reference dropped.
    	p();
        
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
