/*
 * Fills list rows from an array of MenuSettingsItem, where each row shows the item's text and
 * icon. Clicks on a row go straight to that item's own listener.
 */
package com.torlevio.gadget.alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlevio.gadget.lib.alarm.R;

public class MenuSettingsItemAdapter extends ArrayAdapter<MenuSettingsItem>
{
	private BaseActivity m_mainContext;
	private MenuSettingsItem[] m_settings;

	public MenuSettingsItemAdapter(BaseActivity mainContext, MenuSettingsItem[] settingsToList) {
    	super(mainContext, R.layout.menu_settings_item_row, settingsToList);
    	this.m_mainContext = mainContext;
    	this.m_settings = settingsToList;
    }

	/**
	 * A fresh row is inflated on every call and convertView is ignored, so rows are never
	 * recycled. The position is stored as the row's tag, which lets a listener shared by several
	 * items find which row was clicked through getTag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) m_mainContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.menu_settings_item_row, parent, false);

        TextView subjectTextView = rowView.findViewById(R.id.menuSettingsItemTextView);
        ImageView settingImageView = rowView.findViewById(R.id.menuSettingsItemImageView);

        // Indexes the constructor's array directly, so position must lie within its length.
        MenuSettingsItem curSetting = m_settings[position];

        rowView.setTag(position);
        subjectTextView.setText(curSetting.getBodyText());
        settingImageView.setImageResource(curSetting.getIconResId());

        rowView.setOnClickListener(curSetting.getOnClickListener());

        return rowView;
    }


}
