/*
 * Builds an AlertDialog whose title, icon, message or custom view, and up to three buttons are all
 * described by the arguments Bundle. Factories create the Bundle, the chained setters write into
 * it, and onCreateDialog reads it back, using -1 as the not-set marker for resource ids. String
 * values win over resource ids for the title and buttons, and a custom layout wins over any
 * message. Button presses and cancellation are forwarded to a ButtonListener, taken either from
 * setListener or from a host context that implements it.
 */
package com.selrovio.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {

	/**
	 * Filled only when onCreateDialog inflates a custom layout; null before that or when none is
	 * set.
	 */
	View customView = null;
	
	public static  MessageDialogFragment newInstance(){

		// Arguments start empty, so every id read later falls back to -1 and the dialog shows only
		// what setters add.
		MessageDialogFragment fragment = new MessageDialogFragment();
		
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}
	
	public static  MessageDialogFragment newInstanceWithIcons(int resMessageId, int iconId, int resTitleId){
		
		return newInstanceFromArgs(null, resMessageId, iconId, resTitleId, -1,-1,-1);
	}
	
	public static  MessageDialogFragment newInstanceWithMessage(int resMessageId){

		// Passes -1 for the icon, title and all three buttons, so a dialog made this way has a
		// message and no buttons unless setters add them.
		return newInstanceFromArgs(null, resMessageId, -1,-1,-1,-1,-1);
	}
	
	private static  MessageDialogFragment newInstanceFromArgs(String message, int resMessageId, int iconId, int resTitleId, int resPositiveButton, int resNeutralButton, int resNegativeButton){
		
		MessageDialogFragment fragment = new MessageDialogFragment();
		
		Bundle args = new Bundle();
		args.putString("message", message);
		args.putInt("messageid", resMessageId);
		args.putInt("icon", iconId);
		args.putInt("titleId", resTitleId);
		args.putInt("positiveButtonId", resPositiveButton);
		args.putInt("neutralButtonId", resNeutralButton);
		args.putInt("negativeButtonId", resNegativeButton);
		fragment.setArguments(args);

		return fragment;
	}
	
	public MessageDialogFragment setTitleId(int resTitleId){
		// Each setter writes into the arguments Bundle, so it needs a fragment made by one of the
		// factories; a bare constructor leaves getArguments() null.
		getArguments().putInt("titleId", resTitleId);
		return this;
	}
	
	public MessageDialogFragment setTitle(String title){
		// A title string set here takes precedence over titleId in onCreateDialog.
		getArguments().putString("title", title);
		return this;
	}
	
	public MessageDialogFragment setMessage(String message){
		getArguments().putString("message", message);
		return this;
	}
	
	public MessageDialogFragment setPositiveButtonId(int resButton){
		getArguments().putInt("positiveButtonId", resButton);
		return this;
	}
	
	public MessageDialogFragment setPositiveButton(String button){
		getArguments().putString("positiveButton", button);
		return this;
	}
	
	public MessageDialogFragment setNeutralButtonId(int resButton){
		getArguments().putInt("neutralButtonId", resButton);
		return this;
	}
	
	public MessageDialogFragment setNegativeButtonId(int resButton){
		getArguments().putInt("negativeButtonId", resButton);
		return this;
	}
	
	public MessageDialogFragment setCustomViewId(int customViewId){
		getArguments().putInt("customViewId", customViewId);
		return this;
	}
	
	public View getCustomView(){
		return customView;
	}
	
	// ------------------------------------------------------------------------
	// -- ButtonListener Interface 
	// ------------------------------------------------------------------------
	ButtonListener listener;
	
	/**
	 * The activity that creates an instance of this dialog fragment may
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it.
	 */
	public interface ButtonListener {
		public void onPositiveClick(MessageDialogFragment dialog);
		public void onNeutralClick(MessageDialogFragment dialog);
		public void onNegativeClick(MessageDialogFragment dialog);
		public void onCancelled(MessageDialogFragment dialog);
	}
	
	public MessageDialogFragment setListener(ButtonListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// If an interface is implemented by the parent...
		if(activity instanceof ButtonListener){
			// A host implementing ButtonListener replaces any listener set earlier through
			// setListener.
			listener = (ButtonListener)activity;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Only a listener that is an Activity is dropped here, so one passed to setListener that
		// is not an Activity stays set after detach.
		if(listener instanceof Activity){
			listener = null;
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling, for example with back or a touch outside, reports onCancelled; button
		// presses report through their own callbacks instead.
		if(listener != null)
			listener.onCancelled(MessageDialogFragment.this);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

    	Bundle args = getArguments();

		String message = args.getString("message");
		int messageId = args.getInt("messageid", -1);
		int customViewId = args.getInt("customViewId", -1);
		// When theme is present and non-negative, it selects the two-argument Builder constructor.
		int style = args.getInt("theme", -1);
		
		int iconId = args.getInt("icon", -1);
		String title = args.getString("title");
		int titleId = args.getInt("titleId", -1);
		
		int positiveButtonId = args.getInt("positiveButtonId", -1);
		String positiveButton = args.getString("positiveButton");
		int neutralButtonId = args.getInt("neutralButtonId", -1);
		String neutralButton = args.getString("neutralButton");
		int negativeButtonId = args.getInt("negativeButtonId", -1);
		String negativeButton = args.getString("negativeButton");
		
		// Use the Builder class to construct the dialog
        Builder builder;
        if(style >=0){
        	builder = new Builder(getActivity(), style);
        }else{
        	builder = new Builder(getActivity());
        }
        
        // Ids use >= 0 here, so 0 counts as set; a title string skips titleId entirely.
        if(iconId >= 0) builder.setIcon(iconId);
        if(title != null) builder.setTitle(title);
        else
        	if(titleId >= 0) builder.setTitle(titleId);
        	
        // For each button a string label takes priority, then a non-negative id, and otherwise the
        // button is left out; every handler checks listener for null at click time.
        if(positiveButton != null){
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   if(listener != null) listener.onPositiveClick(MessageDialogFragment.this);
	                   }
        			});
        } else
	        if( positiveButtonId >= 0 ){
	        	builder.setPositiveButton(positiveButtonId, new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   if(listener != null) listener.onPositiveClick(MessageDialogFragment.this);
	                       }
	            		});
	        }
        
        if(neutralButton != null){
	        builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   if(listener != null) listener.onNeutralClick(MessageDialogFragment.this);
	                   }
	        		});
        } else
	        if( neutralButtonId >= 0 ){
	        	builder.setNeutralButton(neutralButtonId, new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   if(listener != null) listener.onNeutralClick(MessageDialogFragment.this);
	                       }
	            		});
	        }
        
        if(negativeButton != null){
	        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   if(listener != null) listener.onNegativeClick(MessageDialogFragment.this);
	                   }
	        		});
        } else
	        if( negativeButtonId >= 0 ){
	        	builder.setNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   if(listener != null) listener.onNegativeClick(MessageDialogFragment.this);
	                       }
	            		});
	        }
        
        // customViewId needs > 0 while messageId needs only != -1; with a custom view, no message
        // is shown at all.
        if(customViewId > 0){
	        // Inflated with no parent, so root layout params in the XML are ignored; getCustomView
	        // exposes the view to the caller.
	        customView = getActivity().getLayoutInflater().inflate(customViewId, null); 
	        builder.setView(customView);
        } else
	        if(message != null)
	        {
	        	builder.setMessage(message);
	        }
	        else
	        	if(messageId != -1) builder.setMessage(messageId);
        
        return builder.create();
	}
}
