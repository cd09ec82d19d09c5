/*
 * Shows the alarm service in a WebView in one of two modes. In web login mode
 * (isWithoutNativeLogin true) it loads the remote base URL directly. In native mode it re-logs in
 * on a background task and renders the returned HTML against that base URL. onResume starts each
 * refresh, unless returning from the video screen set a one-shot skip flag. Failures replace the
 * page with a short HTML message and open a retry alert or the settings dialog. It also registers
 * notification channels on Android O and later, wires a JavaScript bridge and a slide menu, stops
 * a lazily created peer helper on pause and destroy, and needs a second back press within two
 * seconds to leave.
 */
package com.torlevio.gadget.alarm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.torlevio.gadget.alarm.Help.HelpDialog;
import com.torlevio.gadget.lib.alarm.R;
import com.torlevio.u.nabto.TorlevioNabtoActivityHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * Listens to the web-view client for login failures, load errors and page completion, and serves
 * as the callback target of the JavaScript bridge.
 */
public class TorlevioAlarmActivity
	extends BaseActivity
	implements ITorlevioWebViewClientListeners, ITorlevioJavascriptInterfaceCallback
{

	/**
	 * Created on demand by getNabtoHelper; onDestroy sets it back to null so the next use builds a
	 * fresh helper.
	 */
	private TorlevioNabtoActivityHelper m_nabtoHelper = null;
    protected Timer m_loginRefreshTimer;
    
    
	WebView m_myWebView;
    WebChromeClient m_webChromeClient;    
    /**
     * Only read by showError, which dismisses it if it is showing before raising its alert.
     */
    ProgressDialog progressBar;
    /**
     * Single alert slot: showError cancels a showing alert before replacing it, and onResume
     * cancels it so a stale error does not cover refreshed content.
     */
    protected AlertDialog alertDialog = null;
    protected SettingsDialog settingsDialog = null;
    protected AppSettings m_appSettings = null;
	/**
	 * Stays null in web login mode, because onCreate only builds the menu for native login.
	 */
	SlidingMenu m_slideMenu;
	
	TorlevioWebViewClient m_torlevioWebViewClient;
	
	/**
	 * Settings are created at construction so every callback from onCreate on can read the login
	 * mode.
	 */
	public TorlevioAlarmActivity()
	{
		m_appSettings = new AppSettings(this);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Channels are registered before any UI is built; the call does nothing below API 26.
		createNotificationChannels();
		
		// Initialises the cookie sync singleton, which must exist before
		// CookieSyncManager.getInstance is used.
		CookieSyncManager.createInstance(this);

		// The bridge gets this activity as both context and callback target; it is exposed to page
		// scripts as "nativeInterface" further down.
		TorlevioJavascriptInterface myJavaScriptInterface = 
			new TorlevioJavascriptInterface(this,this);

		//client
		m_torlevioWebViewClient = new TorlevioWebViewClient(this);
		// Login failures detected by the client come back to onLoginFailureListener.
		m_torlevioWebViewClient.setOnLoginFailureListener(this);		

		setContentView(R.layout.main);

        ImageView showMenuButton = this.findViewById(R.id.main_showMenuImageView);
        // On API 11 and later the menu image is hidden; its click listener is still attached below
        // but the view is gone.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
            showMenuButton.setVisibility(View.GONE);
        }

		m_myWebView = this.findViewById(R.id.web_engine);
        m_webChromeClient = new TorlevioWebChromeClient(this);
        // Only native login mode gets the slide menu with its help and login settings items.
        if (!m_appSettings.isWithoutNativeLogin())
        {
        	m_slideMenu = super.addSlideMenu(this,this.getMenuSettings());
        	showMenuButton.setOnClickListener(
        		new View.OnClickListener() 
        		{
        			  @Override
        			  public void onClick(View v)
        			  {
        				  if (!m_slideMenu.isMenuShowing())
        					  m_slideMenu.showMenu();
        			  }
        		});        	
        }

		m_myWebView.setWebViewClient(m_torlevioWebViewClient);
		m_myWebView.setWebChromeClient(m_webChromeClient);
		
		WebSettings webSettings = m_myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		// Web login mode shows the remote site itself, so pinch zoom is enabled while the
		// on-screen zoom buttons stay hidden.
		if (m_appSettings.isWithoutNativeLogin()){
			webSettings.setBuiltInZoomControls(true);
			webSettings.setSupportZoom(true);
			webSettings.setDisplayZoomControls(false);
		}
		
		// A failure to register the bridge is printed and ignored, and the activity carries on
		// without nativeInterface.
		try
		{ 
			m_myWebView.addJavascriptInterface(myJavaScriptInterface, "nativeInterface");
		}
		catch (Exception jsException)
		{
			jsException.printStackTrace();
		}
	}

	/**
	 * Alarm, latch and warn channels are high importance with their own raw sounds; the info
	 * channel uses default importance, no lights and the system sound. Registering an existing
	 * channel ID again only updates its name and description, so running this on every onCreate is
	 * harmless.
	 */
	public void createNotificationChannels() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			CharSequence alarmName = getString(R.string.channel_alarm_name);
			String alarmDescription = getString(R.string.channel_alarm_description);
			NotificationChannel mChannelAlarm = new NotificationChannel("torlevio_alarm_channel", alarmName, NotificationManager.IMPORTANCE_HIGH);
			mChannelAlarm.setDescription(alarmDescription);
			mChannelAlarm.enableLights(true);
			// The sound URI is built from the installed package name and the raw resource ID.
			Uri alarmSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);
			// Alarm and warn sounds use USAGE_ALARM, while latch uses USAGE_NOTIFICATION_EVENT,
			// which decides the volume stream they play on.
			mChannelAlarm.setSound(alarmSoundUri, new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_ALARM)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());
			mChannelAlarm.setLightColor(Color.RED);
			mChannelAlarm.enableVibration(true);
			// Vibration patterns alternate off and on durations in milliseconds, starting with an
			// off delay.
			mChannelAlarm.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

			CharSequence latchName = getString(R.string.channel_latch_name);
			String latchDescription = getString(R.string.channel_latch_description);
			NotificationChannel mChannelLatch = new NotificationChannel("torlevio_latch_channel", latchName, NotificationManager.IMPORTANCE_HIGH);
			mChannelLatch.setDescription(latchDescription);
			mChannelLatch.enableLights(true);
			Uri latchSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.latch);
			mChannelLatch.setSound(latchSoundUri, new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());
			mChannelLatch.setLightColor(Color.RED);
			mChannelLatch.enableVibration(true);
			mChannelLatch.setVibrationPattern(new long[]{300, 300, 300, 100, 400});

			CharSequence warnName = getString(R.string.channel_warn_name);
			String warnDescription = getString(R.string.channel_warn_description);
			NotificationChannel mChannelWarn = new NotificationChannel("torlevio_warn_channel", warnName, NotificationManager.IMPORTANCE_HIGH);
			mChannelWarn.setDescription(warnDescription);
			mChannelWarn.enableLights(true);
			Uri warnSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.warn);
			mChannelWarn.setSound(warnSoundUri, new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_ALARM)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());
			mChannelWarn.setLightColor(Color.RED);
			mChannelWarn.enableVibration(true);
			mChannelWarn.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

			CharSequence infoName = getString(R.string.channel_info_name);
			String infoDescription = getString(R.string.channel_info_description);
			NotificationChannel mChannelInfo = new NotificationChannel("torlevio_info_channel", infoName, NotificationManager.IMPORTANCE_DEFAULT);
			mChannelInfo.setDescription(infoDescription);
			mChannelInfo.enableLights(false);
			mChannelInfo.setLightColor(Color.RED);
			mChannelInfo.enableVibration(true);
			mChannelInfo.setVibrationPattern(new long[]{100, 100, 500, 100, 400});
			
			List<NotificationChannel> mNotChannels = new ArrayList<NotificationChannel>();
			mNotChannels.add(mChannelAlarm);
			mNotChannels.add(mChannelLatch);
			mNotChannels.add(mChannelWarn);
			mNotChannels.add(mChannelInfo);
			mNotificationManager.createNotificationChannels(mNotChannels);
		}
	}
	
	/**
	 * Builds the helper on first use. If the constructor throws, null is returned and the next
	 * call tries again, so callers must check for null as testNabtoFetch does.
	 */
	@Override
	public TorlevioNabtoActivityHelper getNabtoHelper()
	{
		if (m_nabtoHelper == null)
		{
			try
			{
				m_nabtoHelper = new TorlevioNabtoActivityHelper("guest", "");
			}
			catch (Exception nabtoException)
			{
				m_nabtoHelper = null;
				nabtoException.printStackTrace();
			}
		}
		
		return m_nabtoHelper;
	}
	
	/**
	 * One-shot flags consumed by onResume, set when the video view returns so the front page is
	 * not reloaded.
	 */
	boolean m_skipResumeLoadingFrontpageOnce = false;
	boolean m_skipResumeLoadingFrontpageOnceAndGoBackOnePage = false;
	private void skipResumeLoadingFrontpageOnce(boolean doSkip, boolean doGoBackOnePage)
	{
		m_skipResumeLoadingFrontpageOnce = doSkip;
		m_skipResumeLoadingFrontpageOnceAndGoBackOnePage = doGoBackOnePage;
	}
	

	@Override
	protected void onPause()
	{		
		// Pause stops the helper with false; onDestroy passes isFinishing() instead.
		super.onPause();
		
		try{
			if (m_nabtoHelper != null)
			{
				m_nabtoHelper.stop(false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume()
	{
		try{
			// Cancels a stale error alert first; if the refresh fails again, showError raises a
			// new one.
			if (alertDialog != null && alertDialog.isShowing()){
				alertDialog.cancel();
			}
			
			// Show data (getting refreshed if needed)
			if (!m_skipResumeLoadingFrontpageOnce){
				showDataIncludingReloadDataAndReLogin();
			}else{
				// The go-back flag is read before both flags are cleared, so the following resume
				// reloads normally.
				boolean doGoBack = m_skipResumeLoadingFrontpageOnceAndGoBackOnePage;
				skipResumeLoadingFrontpageOnce(false,false);
				if (doGoBack && m_myWebView.canGoBack()){
					m_myWebView.goBack();
				}
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
		}		
		// super.onResume runs after the refresh has started; exceptions in the refresh are only
		// printed, so it is still reached.
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// isFinishing() is true when the activity really ends and false when it is recreated;
		// finally clears the field even if stop throws.
		super.onDestroy();
		
		try{
			if (m_nabtoHelper != null)
			{
				m_nabtoHelper.stop(isFinishing());
			}

		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_nabtoHelper = null;
		}
	}
	/**
	 * Request code for the native video view; onActivityResult matches it whatever the resultCode.
	 */
	static final int SHOWING_VIDEO_NATIVE_VIEW_RESULT = 3456;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == SHOWING_VIDEO_NATIVE_VIEW_RESULT) {
	    	// Returning from the video view with any result sets both flags, so the next onResume
	    	// skips the reload and moves the WebView back one page if it can.
	    	skipResumeLoadingFrontpageOnce(true,true);
	    } else {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	

	@Override
	public void onLoginFailureListener()
	{
		// Acts only in native login mode, showing the error both as the page and in the settings
		// dialog.
		if (!m_appSettings.isWithoutNativeLogin())
		{
			String errorText = this.getString(R.string.error_text_wrong_user_or_password);
			String summary = "<html><body>"+errorText+"</body></html>";
			m_myWebView.loadData(summary, "text/html", null);
			
			showSettingsDialog(errorText);
		}
	}
	
	@Override
	public void onWebReceivedError(WebView view, int errorCode)
	{
		// Load errors surface only in web login mode; native mode reports failures through
		// LoginResult in showData.
		if (m_appSettings.isWithoutNativeLogin())
		{
			String errorText = this.getString(R.string.error_text_no_internet);
			String summary = "<html><body>"+errorText+"</body></html>";
			m_myWebView.loadData(summary, "text/html", null);

			// The code is appended in parentheses, so a code of -2 gives text ending in "(-2)".
			showError(errorText + "(" + Integer.toString(errorCode) +  ")");
		}
	}
	
	@Override
	public void onWebPageFinished(WebView view, String url)
	{
		// In web mode the wait cursor from showDataIncludingReloadDataAndReLogin is hidden only
		// here; native mode hides it in onPostExecute.
		if (m_appSettings.isWithoutNativeLogin())
		{
			hideWaitCursor();
		}
	}

	
	 @Override
	 public void onSettingsWebpageRequestedListener()
	 {
		 // JavaScript interface calls arrive on a WebView background thread, so the dialog is
		 // posted to the UI thread.
		 runOnUiThread(
				 new Runnable() 
				 {
					 @Override
					 public void run() 
					 {
						 showSettingsDialog("");
					 }
				 });
	 }

	 
	 
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Time of the last back press that showed the warning toast; it starts at 0, so the first
	 * press always warns.
	 */
	protected long m_lastBackPressedTime = 0;
	private static final long TIME_BETWEEN_BACK_TO_EXIT_MS = 2000;
	 
	 /**
	  * Example: a back press at t=10000 ms with the last at 0 gives a gap over 2000, so it toasts,
	  * is consumed and records 10000. A press at 11500 gives a gap of 1500, so it goes to the base
	  * class and back proceeds normally. Other keys always go to the base class.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)
	 {
		Date curTime = new Date();
		long curBackPressedTime = curTime.getTime();
		
		boolean retv = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && (curBackPressedTime - m_lastBackPressedTime > TIME_BETWEEN_BACK_TO_EXIT_MS))
		{
			m_lastBackPressedTime = curBackPressedTime;
			Toast bt = Toast.makeText(this, R.string.msgBackUsed, Toast.LENGTH_SHORT);
			bt.show();
			retv = true;
		}else{
			retv = super.onKeyDown(keyCode, event);
		}
	
				
        return retv;
	 }
	
	/**
	 * Two items, help and login settings, both built with ID 1.
	 */
	private MenuSettingsItem[] getMenuSettings() 
	{
        MenuSettingsItem[] menuItems = new MenuSettingsItem[2];
        int listItemIndex = 0;
        menuItems[listItemIndex] = new MenuSettingsItem(1, R.drawable.action_help,getString(R.string.settings_menu_help), 
            new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    String helpHtml = v.getContext().getString(R.string.settingsHelpAndDocumentationHtml);
                    // The help HTML resource is a format string whose placeholder takes the
                    // version text.
                    helpHtml = String.format(helpHtml, AppSettings.getVersionText(v.getContext()));
                    
                	HelpDialog hd = new HelpDialog(v.getContext(),helpHtml);
                	
                	// Closing help returns the slide menu to the content; the menu exists here
                	// because these items are only built in native mode.
                	hd.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (m_slideMenu.isMenuShowing()){
								m_slideMenu.showContent();
							}
						}
					});
                	
                	hd.show();
                }
            });
        listItemIndex++;
        menuItems[listItemIndex] = new MenuSettingsItem(1,R.drawable.action_settings,getString(R.string.settings_menu_login), 
            new View.OnClickListener() 
            {
              @Override
              public void onClick(View v)
              {
            	  showSettingsDialog("");
              }
            });
        return menuItems;
	}
        
        
    /**
     * Shows the wait cursor, then either loads the base URL (web mode, cursor hidden in
     * onWebPageFinished) or runs the re-login in an AsyncTask. The task hands back a Pair holding
     * either the result or the exception.
     */
    public void showDataIncludingReloadDataAndReLogin()
	{
		
		
		showWaitCursor(this.getString(R.string.msgConnecting));
		
		
		if (m_appSettings.isWithoutNativeLogin()){
			m_myWebView.loadUrl(m_appSettings.getHttpsBaseUrlAsString());
		}else{
		
		//Run the re-login on a background thread so the UI thread is not blocked
			AsyncTask<Void, Void, Pair<LoginResult, Exception>> loginTask = 
				new AsyncTask<Void, Void, Pair<LoginResult, Exception>>()
				{
					@Override
					protected Pair<LoginResult, Exception> doInBackground(Void... params)
					{
						// Only one side of the Pair is set, and onPostExecute branches on the
						// exception side.
						Pair<LoginResult, Exception> retVal;
						try
						{
							LoginResult loginResult = m_torlevioWebViewClient.reloadDataIncludingReLogin();
							retVal = new Pair<LoginResult, Exception>(loginResult, null);
						}
						catch (Exception e)
						{
							retVal = new Pair<LoginResult, Exception>(null, e);
						}
						return retVal;
					}
					@Override
					protected void onPostExecute(Pair<LoginResult, Exception> resultVal)
					{
						// Runs on the UI thread and hides the cursor before showing data or the
						// toast.
						hideWaitCursor();
						if (resultVal.second == null)
						{
							showData(resultVal.first);
						}
						else
						{
							String msg;
							final Exception resultException = resultVal.second; 
							if (resultException != null){
								msg = resultException.getMessage();
							}else{
								msg = "UNKNOWN Error";
							}
							// A failed re-login only shows a long toast with the exception
							// message, without a retry alert; the next resume tries again.
							Toast dt = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
							dt.show();
						}
					}
				};
			loginTask.execute();
		}
	}
    
	/**
	 * Turns a LoginResult into page content: success renders the fetched HTML, and every other
	 * outcome shows an error page plus an alert or the settings dialog. A null result throws
	 * inside the try, is printed, and leaves the blank page.
	 */
	public void showData(LoginResult loginResult)
	{
		
		try{
			//Load a dummy webpage first into web-client to clean up any old pages and javascript
			m_myWebView.loadData("","text/html", null);
			
			switch(loginResult.getLoginResultEnum()){
				case INTERNET_CONNECTION_ERROR:
					{
						String errorText = this.getString(R.string.error_text_no_internet);
						String summary = "<html><body>"+errorText+"</body></html>";
						m_myWebView.loadData(summary, "text/html", null);
						
						showError(errorText);
					}
					break;
				case LOGIN_INVALID_USER_OR_PWD:
					{
						String errorText = this.getString(R.string.error_text_wrong_user_or_password);
						String summary = "<html><body>"+errorText+"</body></html>";
						m_myWebView.loadData(summary, "text/html", null);

						showSettingsDialog(errorText);
					}

					break;
				case SUCCESS:					
					//Data fetched from server: Use local data to show webpage
					m_myWebView.loadDataWithBaseURL(m_appSettings.getHttpsBaseUrlAsString(), loginResult.getUrlData(), "text/html", "utf-8", m_appSettings.getHttpsBaseUrlAsString());
					
					
					break;
				// Any other result value gets the generic unknown-error page and a retry alert.
				default:
				{
					String errorText = this.getString(R.string.error_text_unknown_error);
					String summary = "<html><body>"+errorText+"</body></html>";
					m_myWebView.loadData(summary, "text/html", null);
					
					showError(errorText);
				}
					break;
			}
		
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * Shows a non-cancelable alert whose only button, Retry, runs the full reload again.
	 */
	@SuppressWarnings("deprecation")
	private void showError(String errorText){
		try{
			// The progress dialog is dismissed so the alert is not stacked under it.
			if((progressBar!=null)&&progressBar.isShowing()){
				progressBar.dismiss();
			}
			if (alertDialog != null && alertDialog.isShowing()){
				alertDialog.cancel();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(errorText)
			       .setCancelable(false)
			       .setNeutralButton(getText(R.string.error_text_button_retry), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			                showDataIncludingReloadDataAndReLogin();
			           }
			       });
			alertDialog = builder.create();
			{
				// Posting through runOnUiThread lets other threads call showError; on the UI
				// thread it runs at once.
				this.runOnUiThread(   
					new Runnable() 
					{
						@Override
						public void run() {
							alertDialog.show();
						}
					    });
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces any previous settings dialog with one showing errorText, and closes the slide menu
	 * when it is dismissed.
	 */
	private void showSettingsDialog(String errorText){
		try{
			if (settingsDialog != null){
				settingsDialog.cancel();
			}
			settingsDialog = new SettingsDialog(this, errorText);
			settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Closing the slide menu after the dialog leaves the page visible. Web login
					// mode has no slide menu.
					if (m_slideMenu != null && m_slideMenu.isMenuShowing()){
						m_slideMenu.showContent();
					}
				}
			});
			
			settingsDialog.show();
		}
		catch(Exception e){
			e.printStackTrace();
		}		
	}

	/**
	 * Loads the password reset page into the same WebView, replacing the current page.
	 */
	public void showForgotPassword()
	{
		m_myWebView.loadUrl(m_appSettings.getHttpsResetPwdUrlAsString());
	}


	/**
	 * Sends a request through the peer helper and returns the reply as text. A null helper, a
	 * reply of 20 bytes or fewer, or any exception yields the fixed error string.
	 */
	@Override
	public String testNabtoFetch()
	{
		String retVal = null;
		try
		{
			TorlevioNabtoActivityHelper nabtoHelper = getNabtoHelper();
			if (nabtoHelper != null)
			{
				byte[] resBytes = nabtoHelper.sendNabtoGetBytes(this,"ba", "ab");
				if (resBytes != null && resBytes.length > 20)
				{
					// Example: an 8000-byte reply decodes only its first 5000 bytes; a 12-byte
					// reply fails the length test and gives the error string.
					int showByteCnt = Math.min(resBytes.length,5000); 
					// At most the first 5000 bytes are decoded with the default charset.
					String resString = new String(resBytes, 0, showByteCnt);
					int resLen = resString.length();
					// If decoding produced more than 5000 characters, only the last 5000 are kept.
					if (resLen > 5000)
					{
						resString = resString.substring(resLen - 5000, resLen);
					}
					retVal = resString;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		if (retVal == null || retVal.isEmpty())
		{
			retVal = "Internal Error: P2P communication";
		}
		return retVal;
	}

}
