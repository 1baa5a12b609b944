/*
 * Grid adapter that shows one swatch per colour string and outlines the selected one. Items carry
 * no data or ids; position alone links a cell to its string, and setSelectedPosition moves the
 * outline and redraws.
 */
package com.meldatia.app.bluefprp;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ColorGridAdapter extends BaseAdapter 
{
	private Context context;
	private String[] colors;

	int selectedPosition;

	public ColorGridAdapter(Context context, String[] colors,
			int selectedPosition) 
	{
		this.context = context;
		this.colors = colors;
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() 
	{
		return colors.length;
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		if (view == null) 
			view = View.inflate(context, R.layout.grid_cell, null);

		// Each string must be a form Color.parseColor accepts, such as "#FF8800", or it throws.
		AlarmUtils.setCellColor(view.findViewById(R.id.cell), Color
				.parseColor(colors[position]));

		if (position == selectedPosition) 
			view.setBackgroundResource(R.drawable.hilite);
		else 
			view.setBackgroundResource(0);

		return view;
	}

	public void setSelectedPosition(int position) 
	{
		selectedPosition = position;
		notifyDataSetChanged();
	}
	
	public int getSelectedPosition() 
	{
		return selectedPosition;
	}

}
