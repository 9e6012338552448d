/*
 * Shows a URL inside the activity's web view and remembers the browse mode and path bar that were
 * active before, so callers can return to them through getPreviousMode and getPreviousPath. The
 * public show records that state and, for a non-empty URL, calls the private show. That method
 * enables JavaScript, installs a client that hands audio and video links to the activity and
 * toggles the next/previous photo buttons when a page finishes, then loads the URL. The two photo
 * buttons do not navigate directly; they synthesize a horizontal swipe of touch events on the web
 * view so the page's own touch handling reacts.
 */
package valrevio.fileexplorer;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import valrevio.fileexplorer.zeroservice.UniversalElement;

public class FileServiceWebView 
{
	FileExplorerConnectiveActivity	m_Activity				= null;
	WebView							m_Webview				= null;
	String							mInitURL				= "";


	/**
	 * Mode and path bar that were active before the web view was entered; they stay local mode and
	 * an empty path until show is called with another mode.
	 */
	FileExplorerConnectiveActivity.BrowseMode		m_PreviousBrowseMode	= FileExplorerConnectiveActivity.BrowseMode.BM_LOCAL;
	String											m_PreviousPathBar		= "";
	
	public FileServiceWebView(FileExplorerConnectiveActivity activity)
	{
		m_Activity = activity;
		m_Webview = (WebView) m_Activity.findViewById(R.id.filecontentWebView);
		if (m_Webview != null)
			m_Webview.setBackgroundColor(R.drawable.bg);
		
		// Next dispatches a leftward swipe (negative step) and Previous a rightward one; both go
		// through sendTouch.
		Button btnNext = (Button) m_Activity.findViewById(R.id.btn_next_WebView);
		if (btnNext != null)
		{
			btnNext.setOnClickListener(new android.view.View.OnClickListener()
			{
				public void onClick(View v)
				{
					fakeTouchLeft();
				}
			});
		}
		
		Button btnPrevious = (Button) m_Activity.findViewById(R.id.btn_previous_WebView);
		if (btnPrevious != null)
		{
			btnPrevious.setOnClickListener(new android.view.View.OnClickListener()
			{
				public void onClick(View v)
				{
					fakeTouchRight();
				}
			});
		}
	}
	
	public FileExplorerConnectiveActivity.BrowseMode getPreviousMode()
	{
		return m_PreviousBrowseMode;
	}
	
	public String getPreviousPath()
	{
		return m_PreviousPathBar;
	}
	
	public void hidePhotoBtns()
	{
		showPhotoBtns(false);
	}
	
	private void showPhotoBtns(boolean bShow)
	{
		LinearLayout layoutNext = (LinearLayout) m_Activity.findViewById(R.id.btn_next_Layout);
		LinearLayout layoutPrevious = (LinearLayout) m_Activity.findViewById(R.id.btn_previous_Layout);
		
		if (layoutNext != null)
		{
			if (bShow == true)
				layoutNext.setVisibility(View.VISIBLE);
			else
				layoutNext.setVisibility(View.INVISIBLE);
		}
		
		if (layoutPrevious != null)
		{
			if (bShow == true)
				layoutPrevious.setVisibility(View.VISIBLE);
			else
				layoutPrevious.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * State is saved only when the caller is not already in web view mode, so opening several URLs
	 * in a row keeps the mode from before the first one. A null or empty URL still updates that
	 * state but loads nothing.
	 */
	public void show(String strURL, FileExplorerConnectiveActivity.BrowseMode currentMode, String pathBar)
	{
		if (currentMode != FileExplorerConnectiveActivity.BrowseMode.BM_WEB_VIEW)
		{
			m_PreviousBrowseMode = currentMode;
			m_PreviousPathBar = pathBar;
		}
		if (strURL != null && strURL.length() > 0)
		{
			mInitURL = strURL;
			this.show();
		}
	}
	
	/**
	 * Builds one MotionEvent at the given coordinates with no modifier keys and feeds it to the
	 * web view as if it came from the screen; nothing is sent when the web view was not found.
	 */
	private void sendTouchEvent(float posX, float posY, int event, long downTime, long eventTime)
	{
		if (m_Webview != null )
		{
			int metaState = 0;
			MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, event, posX, posY, metaState);
			m_Webview.dispatchTouchEvent(motionEvent);
		}
	}
	
	/**
	 * Bounds come from getLeft/getTop/getRight/getBottom, so they are relative to the parent, and
	 * the step is a tenth of half the width. Example: left 0 and right 600 give a center of 300
	 * and a step of 30, and sendTouch then moves the finger from x 300 to 540.
	 */
	private void fakeTouchRight()
	{
		if ( m_Webview != null )
		{
			int nTouchLeft = m_Webview.getLeft();
			int nTouchTop = m_Webview.getTop();
			
			int nTouchRight = m_Webview.getRight();
			int nTouchBottom = m_Webview.getBottom();
			
			int nPosX = (nTouchRight + nTouchLeft)/2;
			int nPosY = (nTouchTop + nTouchBottom)/2;
			
			int nMostInSteps = ((nPosX - nTouchLeft)/10);
			
			sendTouch(nPosX, nPosY, nMostInSteps, 0, 20);
		}
	}
	
	/**
	 * Same geometry as fakeTouchRight but with the step negated, so from a center of 300 with a
	 * step of 30 the finger travels to x 60.
	 */
	private void fakeTouchLeft()
	{
		if ( m_Webview != null )
		{
			int nTouchLeft = m_Webview.getLeft();
			int nTouchTop = m_Webview.getTop();
			
			int nTouchRight = m_Webview.getRight();
			int nTouchBottom = m_Webview.getBottom();
			
			int nPosX = (nTouchRight + nTouchLeft)/2;
			int nPosY = (nTouchTop + nTouchBottom)/2;
			
			int nMostInSteps = ((nPosX - nTouchLeft)/10);

			sendTouch(nPosX, nPosY, -nMostInSteps, 0, 20);
		}
	}
	
	// Simulates a horizontal swipe gesture on the web view
	private void sendTouch(int nPosX, int nPosY, int nMoveStepX, int nMoveStepY, int nTimeInterval)
	{
		// Sends one ACTION_DOWN, seven ACTION_MOVE and one ACTION_UP, moving the point by one step
		// after each, so the total travel is eight steps. Every gap sleeps nTimeInterval ms on the
		// calling thread (the UI thread when reached from a button click); with 20 ms this blocks
		// for about 160 ms.
		long now = SystemClock.uptimeMillis();
		int event = MotionEvent.ACTION_DOWN;
		sendTouchEvent(nPosX, nPosY, event, now, now);
		nPosX += nMoveStepX;
		nPosY += nMoveStepY;
		
		SystemClock.sleep(nTimeInterval);
		now = SystemClock.uptimeMillis();
		event = MotionEvent.ACTION_MOVE;
		sendTouchEvent(nPosX, nPosY, event, now - nTimeInterval, now);
		nPosX += nMoveStepX;
		nPosY += nMoveStepY;
		
		SystemClock.sleep(nTimeInterval);
		now = SystemClock.uptimeMillis();
		event = MotionEvent.ACTION_MOVE;
		sendTouchEvent(nPosX, nPosY, event, now - nTimeInterval, now);
		nPosX += nMoveStepX;
		nPosY += nMoveStepY;
		
		SystemClock.sleep(nTimeInterval);
		now = SystemClock.uptimeMillis();
		event = MotionEvent.ACTION_MOVE;
		sendTouchEvent(nPosX, nPosY, event, now - nTimeInterval, now);
		nPosX += nMoveStepX;
		nPosY += nMoveStepY;
		
		SystemClock.sleep(nTimeInterval);
		now = SystemClock.uptimeMillis();
		event = MotionEvent.ACTION_MOVE;
		sendTouchEvent(nPosX, nPosY, event, now - nTimeInterval, now);
		nPosX += nMoveStepX;
		nPosY += nMoveStepY;
		
		SystemClock.sleep(nTimeInterval);
		now = SystemClock.uptimeMillis();
		event = MotionEvent.ACTION_MOVE;
		sendTouchEvent(nPosX, nPosY, event, now - nTimeInterval, now);
		nPosX += nMoveStepX;
		nPosY += nMoveStepY;
		
		SystemClock.sleep(nTimeInterval);
		now = SystemClock.uptimeMillis();
		event = MotionEvent.ACTION_MOVE;
		sendTouchEvent(nPosX, nPosY, event, now - nTimeInterval, now);
		nPosX += nMoveStepX;
		nPosY += nMoveStepY;
		
		SystemClock.sleep(nTimeInterval);
		now = SystemClock.uptimeMillis();
		event = MotionEvent.ACTION_MOVE;
		sendTouchEvent(nPosX, nPosY, event, now - nTimeInterval, now);
		nPosX += nMoveStepX;
		nPosY += nMoveStepY;
		
		SystemClock.sleep(nTimeInterval);
		now = SystemClock.uptimeMillis();
		// The ACTION_UP position is the start point plus eight steps.
		event = MotionEvent.ACTION_UP;
		sendTouchEvent(nPosX, nPosY, event, now - nTimeInterval, now);
	}
	
	private void show()
	{
		// JavaScript is turned on before loading so scripted pages, including any swipe handling
		// they do, can run.
		m_Webview.getSettings().setJavaScriptEnabled(true);
		m_Webview.setVisibility(View.VISIBLE);
		// The listener only logs each event and returns false, so the web view still processes
		// every real or synthesized touch.
		m_Webview.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				Log.d("========== ServiceWebView =========="
					, "action:" + event.getAction()
					+ "  x:" + event.getX()
					+ "  y:" + event.getY()
					+ "  down:" + event.getDownTime()
					+ "  event:" + event.getEventTime()
					);
				return false;
			}
		});
		try
		{
			m_Webview.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					boolean bRet = false;
					UniversalElement element = new UniversalElement();
					element.path = url;
					FileExplorerConnectiveActivity.MediaType type = GlobalUtilities.getMediaType(element);
					if ( (type == FileExplorerConnectiveActivity.MediaType.MEDIA_AUDIO || type == FileExplorerConnectiveActivity.MediaType.MEDIA_VIDEO)
						&& m_Activity != null )
					{
						element.szAccountType = "dlna://";
						m_Activity.openIntent(element);
						bRet = true;
					}
					else
					{
					    bRet = super.shouldOverrideUrlLoading(view, url);
					}
				    return bRet;
				}
				public void onPageFinished(WebView view, String url)
				{
					UniversalElement element = new UniversalElement();
					element.path = url;
					FileExplorerConnectiveActivity.MediaType type = GlobalUtilities.getMediaType(element);
					// The photo buttons are visible only while the finished page's URL has a photo
					// extension as judged by GlobalUtilities.getMediaType; any other page hides
					// them.
					if ( type == FileExplorerConnectiveActivity.MediaType.MEDIA_PHOTO )
						showPhotoBtns(true);
					else
						showPhotoBtns(false);
					
					super.onPageFinished(view, url);
				}
			});
			
			m_Webview.loadUrl(Uri.parse(mInitURL).toString());
		}
		catch (Exception e)
		{
			
		}
		
		// Height is set to the full display height in pixels and width to wrap content; this is
		// applied after loading has started.
		TableLayout.LayoutParams lp = new TableLayout.LayoutParams();
		if (lp != null)
		{
			lp.width = TableLayout.LayoutParams.WRAP_CONTENT;
			lp.height = m_Activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
			
			m_Webview.setLayoutParams(lp);
		}
	}
}
