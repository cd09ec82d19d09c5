/*
 * Base activity that gives subclasses a blocking spinner dialog and a sliding menu on the left,
 * filled from menu settings items.
 */
package com.torlevio.gadget.alarm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.ListView;

import com.torlevio.gadget.lib.alarm.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class BaseActivity extends Activity 
{
	/**
	 * The dialog currently shown, or null when there is none.
	 */
	ProgressDialog m_progressDialog = null;

	public BaseActivity() 
	{
		super();
	}

    /**
     * Dismisses any dialog already shown first, so repeated calls do not stack dialogs. The new
     * dialog ignores back and outside touches, so only hideWaitCursor closes it. Exceptions are
     * ignored.
     */
    public void showWaitCursor(String msg) 
	{
    	try 
    	{
     	   hideWaitCursor();
    		
           m_progressDialog = new ProgressDialog(this);
           m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
           m_progressDialog.setMessage(msg);
           m_progressDialog.setCancelable(false);
           m_progressDialog.setCanceledOnTouchOutside(false);
           
           m_progressDialog.show();
    	}
    	catch (Exception x)
    	{ }
	}
    /**
     * Clears the reference after dismissing, so a second call does nothing.
     */
    public void hideWaitCursor() 
	{
    	try
    	{
    	   if ( (m_progressDialog != null) && (m_progressDialog.isShowing()) )
    		   m_progressDialog.dismiss();
    	   m_progressDialog = null;
    	}
    	catch (Exception x)
    	{ }
	}

	/**
	 * Attaches the menu to this activity's content with full-screen swipe; 200 pixels of content
	 * stay visible while it is open. The list in slide_menu is bound to menuItems.
	 */
	public SlidingMenu addSlideMenu(TorlevioAlarmActivity torlevioAlarmActivity, MenuSettingsItem[] menuItems) {
		final SlidingMenu menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidth(5);
		menu.setFadeDegree(0.00f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setBehindOffset(200);
		menu.setShadowDrawable(R.drawable.backgrounddialog);
		menu.setMenu(R.layout.slide_menu);


		final ListView menuItemsListView = menu.getMenu().findViewById(R.id.menulistView);
		final MenuSettingsItemAdapter menuAdapter = new MenuSettingsItemAdapter(this, menuItems);
		menuItemsListView.setAdapter(menuAdapter);

		return menu;
	}
}
