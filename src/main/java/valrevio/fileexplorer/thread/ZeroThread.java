/*
 * Thread base with two cooperative flags, a request to stop (mInterrupt) and a report that
 * stopping happened (mInterrupted), plus a private monitor for pausing: waitForObjectNotify blocks
 * until another thread calls launchForObjectNotify.
 */
package valrevio.fileexplorer.thread;

public class ZeroThread extends Thread
{
	boolean mInterrupt = false;	
	boolean mInterrupted = false;
	Object mWaitObject = new Object();
	
	public static class OperationBreaker {
		public boolean mInterrupt = false;
		public boolean mInterrupted = false;
		public String mPath = "";
		public long mCopyCnt = 0;
		public long mCopiedCnt = 0;
		
		public void reset()
		{
			mInterrupt = mInterrupted = false;
			mPath = "";
			mCopyCnt = 0;
			mCopiedCnt = 0;
		}
	}
	public void interrupt( boolean bInterrupt )
	{		
		mInterrupt = bInterrupt;
	}
	
	public void setInterrupted( boolean bInterrupted )
	{
		mInterrupted = bInterrupted;
	}
	
	public boolean isInterrupt()
	{
		return mInterrupt;
	}
	
	public void resetInterrupt()
	{
		interrupt( false );
		setInterrupted( false );
	}	
	
	public boolean isInterrupted()
	{
		return mInterrupted;
	}	
	
	protected void waitForObjectNotify()
	{
		if( mWaitObject == null )
			return;
		
		synchronized ( mWaitObject ) 
		{
			try 
			{
				// A notify sent before this wait begins is not remembered, and an
				// InterruptedException is printed and swallowed, so the method also returns on a
				// Java interrupt.
				mWaitObject.wait();
			} 
			catch ( InterruptedException e ) 
			{
				e.printStackTrace();
			}
		}		
	}
	
	public void launchForObjectNotify()
	{
		if( mWaitObject == null )
			return;
		
        synchronized ( mWaitObject ) 
        {
        	mWaitObject.notify();
        }
	}
}
