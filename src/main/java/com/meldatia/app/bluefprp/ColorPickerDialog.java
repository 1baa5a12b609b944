/*
 * Shows a dialog for picking a colour with three 0 to 255 sliders or a six-digit hex field, plus a
 * swatch and labels that follow the choice. The red, green and blue fields are the only colour
 * state; slider moves and hex entries both write them, then repaint the swatch and labels. The hex
 * field stays disabled behind a click guard until tapped, and is locked again after each entry.
 * show must run first because it finds every view the other methods use; callers read getHexColor
 * from their button listeners.
 */
package com.meldatia.app.bluefprp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class ColorPickerDialog implements SeekBar.OnSeekBarChangeListener 
{
	public Activity activity;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener neutralListener;
    
	private int red;
	private int green;
	private int blue;

	public ColorPickerDialog(Activity activity, 
			int initRed, int initGreen, int initBlue,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener neutralListener) 
	{
		super();
		this.activity = activity;
		
		// Out-of-range starting values fall back to 0, so 300 becomes 0 while 128 is kept.
		if (initRed < 0 || initRed > 255) initRed=0; 
		this.red=initRed;
		
		if (initGreen < 0 || initGreen > 255) initGreen=0; 
		this.green=initGreen;
		
    	if (initBlue < 0 || initBlue > 255) initBlue=0; 
    	this.blue=initBlue;

		this.positiveListener = positiveListener;
		this.neutralListener = neutralListener;
	}

	private View pickerView;
	View colorView;
	SeekBar redSeekBar;
	SeekBar greenSeekBar;
	SeekBar blueSeekBar;
    EditText hexInput;
    private TextView rgbLabel;

	public void show() 
	{
		pickerView = View.inflate(activity, R.layout.color_picker, null);
		
		final AlertDialog dialog=new AlertDialog.Builder(activity)
				.setIcon(R.drawable.filter)
				.setTitle(R.string.custom_filter_color)
				.setView(pickerView)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNeutralButton(R.string.set_default, neutralListener)
				.setNegativeButton(android.R.string.cancel, null).create();
		
		
		colorView = pickerView.findViewById(R.id.colorView);
		redSeekBar = (SeekBar) pickerView.findViewById(R.id.redSeekBar);
		greenSeekBar = (SeekBar) pickerView.findViewById(R.id.greenSeekBar);
		blueSeekBar = (SeekBar) pickerView.findViewById(R.id.blueSeekBar);
    	hexInput = (EditText) pickerView.findViewById(R.id.txtHex);
		rgbLabel=(TextView)pickerView.findViewById(R.id.txtRGB);
		
		// Listeners are attached before the starting progress is set, so onProgressChanged may run
		// during setup; the views it touches are found above for that reason.
		redSeekBar.setOnSeekBarChangeListener(this);
		greenSeekBar.setOnSeekBarChangeListener(this);
		blueSeekBar.setOnSeekBarChangeListener(this);
        
		
        
        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);

        final View guard = pickerView.findViewById(R.id.clickGuard);
        guard.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View arg0) 
			{ 
	    		// Hiding the guard lets taps reach the hex field, which is then enabled, focused
	    		// and fully selected for typing.
	    		guard.setVisibility(View.GONE);
	        	
	        	hexInput.setEnabled(true);
	        	hexInput.setOnEditorActionListener(new TextView.OnEditorActionListener() 
	        	{
	        	        @Override
	        	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	        	        {
	        	        	// Any editor action, including the done key, applies the typed text.
	        	        	applyHexText(v.getText().toString());
	    	        		
	        	            return true;
	        	        }
	        	    });

	        	hexInput.requestFocus();
	        	
	        	hexInput.selectAll();
	        		
	        	showKeyboard(hexInput);
				
				}
			});

        // Painted here as well, since setting a slider to the value it already has may not notify
        // the listener.
        AlarmUtils.setCellColor(colorView, Color.rgb(red,green,blue));
        
        refreshLabels();
        
        AlarmUtils.fixDialogButtons(dialog);
		dialog.show();
		
		
	}

	void showKeyboard(View target)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
			Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	void hideKeyboard(View target)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
			Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
	}
	
	private void refreshLabels() 
	{
		// Upper-case six digits: red 255, green 128, blue 0 gives "FF8000".
		hexInput.setText(String.format("%02x%02x%02x", red, green, blue).toUpperCase(Locale.US));

		rgbLabel.setText(Html.fromHtml(" (<font color='#990000'>"+red+"</font>, <font color='#00cc00'>"+green+"</font>, <font color='#0099ff'>"+blue+"</font>)"));
	}

	void lockHexInput()
	{
		// Rewriting the text from the stored channels discards what was typed, so an empty entry
		// shows the previous colour again.
		refreshLabels();
		hexInput.setEnabled(false);
		hideKeyboard(hexInput);
	}
	
	private void applyHexText(String text) 
	{
		if (text.isEmpty())
		{
			lockHexInput();
			return;
		}
		
		// Short input is padded with zeros on the right and long input cut to six digits: "F0"
		// becomes "F00000", red 240 with green and blue 0, and "1234567" becomes "123456".
		String hexColor=(text+"00000").substring(0, 6);
		 
		// Non-hex characters make parseLong throw NumberFormatException; six digits always fit in
		// the low 24 bits.
		int colorInt = (int) Long.parseLong(hexColor, 16);
		
		red=(colorInt >> 16) & 0xFF;
		green=(colorInt >> 8) & 0xFF;
		blue=(colorInt >> 0) & 0xFF;
		
		AlarmUtils.setCellColor(colorView, colorInt);
		
		// Moving the sliders also runs onProgressChanged, which stores the same values again.
		redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);
        
        refreshLabels();
        
        lockHexInput();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// The bar is told apart by its view id; any other bar leaves the channels unchanged but
		// still repaints.
		if (seekBar.getId() == R.id.redSeekBar) 
			this.red=progress;
		else if (seekBar.getId() == R.id.greenSeekBar) 
			this.green=progress;
		else if (seekBar.getId() == R.id.blueSeekBar) 
			this.blue=progress;
		
		AlarmUtils.setCellColor(colorView, Color.rgb(this.red,this.green,this.blue));
		
		refreshLabels();
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {}
	@Override
	public void onStopTrackingTouch(SeekBar arg0) {}

	public String getHexColor() 
	{
		// Lower-case with a leading hash, unlike the field: red 255, green 128, blue 0 gives
		// "#ff8000".
		return "#" + String.format("%02x%02x%02x", red, green, blue);
	}
	
	
	

}
