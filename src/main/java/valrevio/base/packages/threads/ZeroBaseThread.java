/*
 * Runs a subclass's runProcess on this thread. If a pause was requested, it then blocks on
 * mWaitObject until Resume or an interrupt notifies it, clears its flags and posts the success or
 * failure id to the registered handler. interrupt is overridden to set only the mInterrupt flag,
 * which runProcess reads through isInterrupt. The caller then polls until run finishes or about
 * six seconds pass.
 */
package valrevio.base.packages.threads;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public abstract class ZeroBaseThread extends Thread implements ZeroBaseThreadInterface
{
	final String TAG = "ZeroBaseThread";
	Object mWaitObject = new Object();
	protected boolean mInterrupt = false;
	protected boolean mRunning = false;
	protected boolean mPause = false;
	protected boolean mPaused = false;
	protected Handler mHandler = null;
	protected int mMessageSuccess = 0;
	protected int mMessageFailure = 0;
	
	/**
	 * Must be called before start for run's result message to arrive; with a null handler no
	 * message is sent.
	 */
	public void registeCallback(Handler handler, int iMsgSuccess, int iMsgFailure)
	{
		mHandler = handler;
		mMessageSuccess = iMsgSuccess;
		mMessageFailure = iMsgFailure;
	}
	
	/**
	 * Removes any queued message with the same what first, so only the newest one stays; iDelay is
	 * in milliseconds.
	 */
	protected void sendLocalMessage(Handler curHandler, int what, Object obj, int iDelay)
	{
		if (null != curHandler)
		{
			curHandler.removeMessages(what);
			
			Message msg = new Message();
			msg.what = what;
			msg.obj = obj;
			curHandler.sendMessageDelayed(msg, iDelay);
		}
	}
	
	@Override
	public void interrupt()
	{
		goInterrupt();
	}
	
	/**
	 * Records the request only while running; run acts on it only after runProcess returns.
	 */
	public void pause()
	{
		if (isRunning())
		{
			mPause = true;
			mPaused = false;
		}
	}
	
	public boolean isPause()
	{
		return mPause;
	}
	
	public boolean isPaused()
	{
		return mPause;
	}
	
	public void Resume()
	{
		if (isPaused())
		{
			mPause = false;
			launchForObjectNotify();
		}
	}
	
	@Override
	public void run()
	{
		mPause = false;
		mInterrupt = false;
		mRunning = true;
		boolean bResult = runProcess();
		
		// The pause is only checked after runProcess returns. The thread then blocks until
		// Resume clears the pause; the check and the wait hold the lock the notify takes, so a
		// Resume that comes first is not lost.
		synchronized (mWaitObject)
		{
			if (isPause())
			{
				mPaused = true;
				this.waitForObjectNotify();
				mPaused = false;
			}
		}
		
		
		// Cleared before the message is posted, so the receiver already sees isRunning as false.
		mPause = false;
		mRunning = false;
		mInterrupt = false;
		
		if (bResult)
		{
			sendLocalMessage(mHandler, mMessageSuccess, null, 0);
		}
		else
		{
			sendLocalMessage(mHandler, mMessageFailure, null, 0);
		}
	}
	
	public boolean isRunning()
	{
		return mRunning;
	}
		
	/**
	 * Polls up to 20 times with a 300 ms sleep on the calling thread, about 6 s in all. Each round
	 * notifies mWaitObject so that a paused run wakes and finishes.
	 */
	private void goInterrupt()
	{
		if (isRunning())
		{
			mInterrupt = true;
			int nTimeout = 20;
			while(isRunning() && nTimeout > 0)
			{
				launchForObjectNotify();
				try {
					sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				nTimeout--;
			}
			if (!isRunning())
			{
				Log.d(TAG, " thread interrupted.");
			}
			else
			{
				Log.d(TAG, " thread interrupt failure!");
			}
		}
		else
		{
			Log.d(TAG, " thread not in running.");
		}
		
	}
	
	public boolean isInterrupt()
	{
		return mInterrupt;
	}
	
	/**
	 * Waits with no timeout; an InterruptedException is printed and ends the wait.
	 */
	protected void waitForObjectNotify()
	{
		if (mWaitObject != null)
		{
			synchronized (mWaitObject)
			{
				try {
					mWaitObject.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void launchForObjectNotify()
	{
		if (mWaitObject != null)
		{
			synchronized (mWaitObject)
			{
				mWaitObject.notify();
			}
		}
	}
	
	/**
	 * Sleeps the calling thread, not necessarily this one, and swallows an interruption.
	 */
	public void Sleep(int nTimeout)
	{
		try {
			sleep(nTimeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
