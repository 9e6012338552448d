/*
 * Drives periodic work by having a java.util.Timer send a fixed message code to a Handler, so the
 * receiving code runs on the handler's thread rather than on the timer thread; also measures
 * rendered text width.
 */
package valrevio.fileexplorer;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class HorizontalScroller
{
	int mDelay = 0;
	int mInterval = 0;
	Timer mScrollerTimer = null;
	int mMessageNotification = 0;
	Handler mMessageHandler = null;
    
    public HorizontalScroller( int nDelay, int nInterval, Handler handler, int msg )
    {
    	mMessageHandler = handler;
    	mMessageNotification = msg;
    	mDelay = nDelay;
    	mInterval = nInterval;
    }
    /**
     * Any running timer is cancelled first, so repeated calls leave only one timer posting. The
     * first message comes after mDelay ms, then one every mInterval ms.
     */
    public void start()
    {
    	if (mScrollerTimer != null)
    	{
    		mScrollerTimer.cancel();
    	}
    	mScrollerTimer = new Timer();
    	mScrollerTimer.schedule(new scrollerTask(), mDelay, mInterval);
    }
    
    /**
     * Does nothing when no timer is running; after it, start can be called again.
     */
    public void stop()
    {
    	if (mScrollerTimer != null)
    	{
    		mScrollerTimer.cancel();
    		mScrollerTimer = null;
    	}
    }
    
    public class scrollerTask extends TimerTask
    {
		@Override
		public void run()
		{
			if (mMessageHandler != null)
			{
				// A new Message is built on each tick, carrying only the code given to the
				// constructor.
				Message message = new Message();
				message.what = mMessageNotification;
				mMessageHandler.sendMessage(message);
			}
		}    	
    }
    
    /**
     * Returns the pixel width of the tight bounds of strText drawn with the view's own paint, or 0
     * if the view has no paint.
     */
    public static int calculateTextWidth(TextView view, String strText)
    {
    	int nRet = 0;
    	Rect rtBound = new Rect();
    	Paint tvPaint = view.getPaint();
    	if (tvPaint != null)
    	{
    		tvPaint.getTextBounds(strText, 0, strText.length(), rtBound);
    		nRet = rtBound.width();
    	}
    	
    	return nRet;
    }
}
