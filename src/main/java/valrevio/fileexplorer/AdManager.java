/*
 * Shows a banner ad and an eight-frame wait-cursor animation in two LinearLayouts of a
 * FileExplorerConnectiveActivity. init creates the views, reads request intervals, loads one ad
 * and reports each load to a registered handler. Daemon timers post message ids to
 * adManagerHandler, which does the view work on the thread that built this object. The m_bShowAD
 * flag gates that handler: refresh ticks restart the wait cursor only while it is set, and hideAD
 * clears it and empties both containers. The expected order is init, then showAD and startAD.
 */
package valrevio.fileexplorer;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class AdManager
{
	/**
	 * Message ids for adManagerHandler; within this class only REFLASH_AD_IDENTIFIER,
	 * REFLASH_AD_CURSOR_IDENTIFIER and HIDE_AD_IDENTIFIER are posted.
	 */
	protected static final int REFLASH_AD_MOB_IDENTIFIER = 262;
	protected static final int REFLASH_AD_VPON_IDENTIFIER = 263;
	protected static final int REFLASH_AD_IDENTIFIER = 264;
	protected static final int REFLASH_AD_CURSOR_IDENTIFIER = 265;
	protected static final int RETRY_AD_IDENTIFIER = 272;
	protected static final int RETRY_ADMOB_IDENTIFIER = 273;
	protected static final int HIDE_AD_IDENTIFIER = 274;
	
	LinearLayout m_AdLayout = null;
	LinearLayout m_WaitCursorLayout = null;
	AdView m_AdView = null;
	AdRequest m_AdRequest = null;
	String m_szAdMobPublisherID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	android.widget.ImageView  m_viewADWait = null;
	TextView m_viewADMsg = null;
	
	Timer m_timerAnimationFlash = null;
	AdRequestInterval m_RequestInterval = null;
	FileExplorerConnectiveActivity m_activityExternal = null;
	/**
	 * Frame counter for updateWaitAD, kept in 0–7 before each use.
	 */
	int m_nWaitCursorAnimationCnt = 0;
	int m_nMaximumRetry = 10;
	boolean m_bShowAD = false;
	Handler m_MessageHandler = null;
	Handler m_ClickADMessageHandler = null;
	int mClickADMessage = 0;
	
	Timer m_timerADreflash = null;
	
	/**
	 * Intervals in milliseconds, overwritten from m_RequestInterval on each refresh tick;
	 * m_nRequestInterval holds the period of the running refresh timer and is 0 after stopReflash.
	 */
	int m_nRequestIntervalSuccess = 15000;
	int m_nRequestIntervalFailed = 5000;
	int m_nRequestInterval = 0;
	int m_nADPlayCount = 0;
	int m_nReceivedADMsg = 0;
	
	/**
	 * Runs on the timer's thread, so it only copies the intervals and posts a message. It then
	 * cancels its own timer, so each startReflash gives one tick.
	 */
	public class refleshADTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			m_nRequestIntervalFailed = m_RequestInterval.getInterval1();
			m_nRequestIntervalSuccess = m_RequestInterval.getInterval2();
			Log.v("AppAndroid","    refleshADTimerTask by admob");
			Message message = new Message();
			message.what = REFLASH_AD_IDENTIFIER;
			
			adManagerHandler.sendMessage(message);
			
			if (m_timerADreflash != null)
			{
				m_timerADreflash.cancel();
			}
		}
	}
	
	/**
	 * The daemon timer shows its first frame after 200 ms and then one every 160 ms; it is only
	 * created when none exists, so repeated calls do not stack timers.
	 */
	public void startWaitCursor()
	{
		
		if (m_viewADWait != null)
		{
			m_viewADWait.setVisibility(View.VISIBLE);
		}
		if (m_viewADMsg != null)
		{
			m_viewADMsg.setVisibility(View.VISIBLE);
			m_viewADMsg.setText("");
		}
		
		if (m_timerAnimationFlash == null)
		{
			m_timerAnimationFlash = new Timer(true);
			m_timerAnimationFlash.schedule(new waitCursorTimerTask(), 200,160);
		}
	}
	
	/**
	 * The timer is set to null so the next startWaitCursor can create a new one.
	 */
	public void stopWaitCursor()
	{
		if (m_timerAnimationFlash != null)
		{
			m_timerAnimationFlash.cancel();
			m_timerAnimationFlash = null;
		}
		if (m_viewADWait != null)
		{
			m_viewADWait.setVisibility(View.INVISIBLE);
		}
		if (m_viewADMsg != null)
		{
			m_viewADMsg.setVisibility(View.INVISIBLE);
			m_viewADMsg.setText("");
		}
	}
	
	public void registeReceivedAD(Handler handler, int nMessage)
	{
		m_nReceivedADMsg = nMessage;
		m_MessageHandler = handler;
	}
	
	public void detachLayout()
	{
		detachAdContainer();
	}
	
	/**
	 * m_viewADMsg must already exist, which it does only after init.
	 */
	public void setWaitMsg(String szText)
	{
		m_viewADMsg.setText(szText);
		m_viewADMsg.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Indices 1 to 8 pick a frame; any other value leaves the image as it is.
	 */
	public void updateAnimationImage(int nIdx)
	{
		if (m_viewADWait != null)
		{
			switch(nIdx)
			{
			case 1:
				m_viewADWait.setImageResource(R.drawable.wait_cursor_1);;
				break;
			case 2:
				m_viewADWait.setImageResource(R.drawable.wait_cursor_2);;
				break;
			case 3:
				m_viewADWait.setImageResource(R.drawable.wait_cursor_3);;
				break;
			case 4:
				m_viewADWait.setImageResource(R.drawable.wait_cursor_4);;
				break;
			case 5:
				m_viewADWait.setImageResource(R.drawable.wait_cursor_5);;
				break;
			case 6:
				m_viewADWait.setImageResource(R.drawable.wait_cursor_6);;
				break;
			case 7:
				m_viewADWait.setImageResource(R.drawable.wait_cursor_7);;
				break;
			case 8:
				m_viewADWait.setImageResource(R.drawable.wait_cursor_8);;
				break;
			}
		}
	}
	
	/**
	 * With the counter at 7, 7 % 8 = 7 shows frame 8 and the counter becomes 8; on the next call 8
	 * % 8 = 0 shows frame 1.
	 */
	public void updateWaitAD()
	{
		int nMax = 8;
		m_nWaitCursorAnimationCnt %= nMax;
		
		updateAnimationImage(m_nWaitCursorAnimationCnt + 1);
		
		m_nWaitCursorAnimationCnt++;
	}
	
	/**
	 * Detaching is posted to adManagerHandler, so the views change on its thread and not on the
	 * caller's.
	 */
	public void hideAD()
	{
		m_bShowAD = false;
		Message message = new Message();
		message.what = HIDE_AD_IDENTIFIER;
		adManagerHandler.sendMessage(message);
	}
	
	public void showAD()
	{
		m_bShowAD = true;
	}
	
	public void playNextAD()
	{
		startWaitCursor();
	}
	
	public boolean isShow()
	{
		return m_bShowAD;
	}
	
	/**
	 * removeAllViewsInLayout removes the children without requesting a new layout pass.
	 */
	public void detachAdContainer()
	{
		if (m_WaitCursorLayout != null)
		{
			m_WaitCursorLayout.removeAllViewsInLayout();
		}
		
		if (m_AdLayout != null)
		{
			m_AdLayout.removeAllViewsInLayout();
		}
		
	}
	
	/**
	 * The container is cleared first, then m_AdView, created by init, is added to fill it.
	 */
	public void attachAdContainer(LinearLayout adcontainer, LinearLayout waitcursor)
	{
		setAdContainer(adcontainer,waitcursor);
		if (m_AdLayout != null)
		{
			m_AdLayout.addView(m_AdView,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
	}
	
	/**
	 * Returns 0 before init or before the banner has been laid out.
	 */
	public int getGoogleAdHeight()
	{
		int nResult = 0;
		
		if (m_AdView != null)
		{
			nResult = m_AdView.getHeight();
		}
		
		
		return nResult;
	}

	/**
	 * Empties both containers, then puts the wait image and message views, if created, into the
	 * wait container.
	 */
	private void setAdContainer(LinearLayout adcontainer, LinearLayout waitcursor)
	{
		m_AdLayout = adcontainer;
		if (m_AdLayout != null)
		{
			m_AdLayout.removeAllViews();
		}
		
		m_WaitCursorLayout = waitcursor;
		if (m_WaitCursorLayout != null)
		{
			m_WaitCursorLayout.removeAllViews();
			if (m_viewADWait != null)
			{
				m_WaitCursorLayout.addView(m_viewADWait, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}
			
			if (m_viewADMsg != null)
			{
				m_WaitCursorLayout.addView(m_viewADMsg, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				m_viewADMsg.setGravity(Gravity.BOTTOM |Gravity.CENTER_HORIZONTAL);
			}
		}
	}
	
	private void setAdMobPublisherID(String szID)
	{
	}

	/**
	 * The first refresh tick comes after 1 s; the click handler is cleared here, and the
	 * two-argument overload sets it again after this call.
	 */
	public void startAD()
	{
		startReflash(1*1000);
		m_ClickADMessageHandler = null;
		mClickADMessage = 0;
	}
	
	public void startAD(Handler adClickedHandler, int nMessage)
	{
		startAD();
		m_ClickADMessageHandler = adClickedHandler;
		mClickADMessage = nMessage;
	}
	
	public void finishClickedStampCheck()
	{
	}
	
	public void beginClickedStampCheck()
	{
	}
		
	public void RecheckClickedStamp()
	{
	}
	
	public class waitCursorTimerTask extends TimerTask
	{

		@Override
		public void run()
		{
			Message message = new Message();
			message.what = REFLASH_AD_CURSOR_IDENTIFIER;
			
			adManagerHandler.sendMessage(message);
		}
		
	}
	
	/**
	 * The activity must be a FileExplorerConnectiveActivity or the cast throws. During init no
	 * wait container is stored yet when this runs, so setAdContainer adds the views instead.
	 */
	private void setActivity(Activity activity)
	{
		m_activityExternal = (FileExplorerConnectiveActivity)activity; 
		m_viewADWait = new android.widget.ImageView(m_activityExternal);
		m_viewADMsg = new TextView(m_activityExternal);
		
		if (m_WaitCursorLayout != null)
		{
			m_WaitCursorLayout.removeAllViews();
			m_WaitCursorLayout.addView(m_viewADWait, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			m_WaitCursorLayout.addView(m_viewADMsg, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			m_viewADMsg.setGravity(Gravity.BOTTOM |Gravity.CENTER_HORIZONTAL);
		}
	}
	
	/**
	 * Sends the click message only when a handler was given through startAD(Handler, int).
	 */
	public void WriteClickADStamp()
	{
		if (null != m_ClickADMessageHandler)
		{
			Message message = new Message();
			message.what = mClickADMessage;
			m_ClickADMessageHandler.sendMessage(message);
		}
	}
	
	/**
	 * Views are made before the containers are set, so setAdContainer can place them; layoutAD
	 * must not be null because the banner is added to it directly.
	 */
	public void init(Activity activity, LinearLayout layoutAD, LinearLayout layoutWaitCursor, String szPublisherID)
	{
		this.setActivity(activity);
		this.setAdContainer(layoutAD, layoutWaitCursor);
		this.setAdMobPublisherID(szPublisherID);
		
		m_RequestInterval = new AdRequestInterval();
		m_RequestInterval.readIntervalFromURL("http://ad-interval.example/");
		
		{
			m_AdView = new AdView(activity);
			m_szAdMobPublisherID = szPublisherID;
			m_AdView.setAdSize(AdSize.BANNER);
			m_AdView.setAdUnitId(m_szAdMobPublisherID);
			m_AdRequest = new AdRequest.Builder().build();
			
			
			m_AdView.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					// The handler and id are read when the ad loads, so registeReceivedAD works
					// whether called before or after init; an id of 0 or less sends nothing.
					if (null != m_MessageHandler && m_nReceivedADMsg > 0)
					{
						Message message = new Message();
						message.what = m_nReceivedADMsg;
						m_MessageHandler.sendMessage(message);
					}
				}
				
				
			});
			
			m_AdView.loadAd(m_AdRequest);
			
			layoutAD.addView(m_AdView);
			
		}
		
		
		
		
	}// end of init

	public void clearReflashTimer()
	{
		if (m_timerADreflash != null)
		{
			m_timerADreflash.cancel();
			m_timerADreflash = null;
		}
	}
	
	/**
	 * Replaces any running refresh timer with a new daemon one whose first run comes after
	 * nInterval ms and repeats every nInterval ms.
	 */
	public void startReflash(int nInterval)
	{
		if (m_nRequestInterval != nInterval)
		{
			m_nRequestInterval = nInterval;
		}
		
		if (m_timerADreflash != null)
		{
			m_timerADreflash.cancel();
			m_timerADreflash = null;
		}
		if (m_timerADreflash == null)
		{
			m_timerADreflash = new Timer(true);
			m_timerADreflash.schedule(new refleshADTimerTask(), nInterval, nInterval);
		}
	}
	
	public void stopReflash()
	{
		if (m_timerADreflash != null)
		{
			// m_nRequestInterval is reset to 0 only when a timer existed.
			m_timerADreflash.cancel();
			m_timerADreflash = null;
			m_nRequestInterval = 0;
		}
	}
	
/**
 * Created with the field, so it binds to the Looper of the thread that constructs this object;
 * that thread must have one, such as the main thread.
 */
Handler adManagerHandler = new Handler()
{
	@Override
	public void handleMessage(Message message)
	{
		switch (message.what)
		{
			case REFLASH_AD_MOB_IDENTIFIER:
			{
				if (m_bShowAD)
				{
					startAD();
				}
				break;
			}
			case REFLASH_AD_VPON_IDENTIFIER:
			{
				if (m_bShowAD)
				{
					startAD();
				}
				break;
			}
			case HIDE_AD_IDENTIFIER:
			{
				m_bShowAD = false;
				detachAdContainer();
				break;
			}
			// While shown, the refresh timer is cancelled and the wait cursor restarted; while
			// hidden it calls RecheckClickedStamp, which has no body.
			case REFLASH_AD_IDENTIFIER:
			{
				if (m_bShowAD)
				{
					if (m_timerADreflash != null)
					{
						m_timerADreflash.cancel();
					}
					
					playNextAD();
					
				}
				else
				{
					RecheckClickedStamp();
				}
				break;
			}
			// The cursor timer keeps posting while hidden, but frames only advance while shown.
			case REFLASH_AD_CURSOR_IDENTIFIER:
			{
				if (m_bShowAD)
				{
					updateWaitAD();
				}
				break;
			}
		}
		
		super.handleMessage(message);
	}
};

}
