/*
 * Runs one Dropbox upload or download on an AsyncTask background thread, picking the direction
 * from the op code given to the constructor. While bytes move, the Dropbox progress listener does
 * three things: it writes the byte count into the current-progress element and the breaker, it
 * posts a progress message when a handler is set, and it closes the open stream once the breaker
 * asks to interrupt. A caller on another thread blocks in waitForTransmitFinished on a latched
 * monitor. That monitor is released by the listener reaching the total, by a failure path, or by
 * onPostExecute, which also folds the per-file count into the running totals. The waiter can
 * therefore resume before onPostExecute has done that bookkeeping.
 */
package valrevio.fileexplorer.zeroservice;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import valrevio.fileexplorer.thread.ZeroThread;

/**
 * Progress values are never published, so onProgressUpdate stays empty; the Boolean result is true
 * only when the chosen transfer returned normally.
 */
public class DropboxFileTransmit extends AsyncTask<Void, Long, Boolean> {
	/**
	 * Op codes for the constructor; any other value makes doInBackground return false, which
	 * onPostExecute records as a failure.
	 */
	public static final int DROPBOX_TM_UPLOAD = 2000;
	public static final int DROPBOX_TM_DOWNLOAD = 2001;
	
	private DropboxAPI<?> mApi;
	private UniversalElement 	mSourceElement;
	private UniversalElement 	mDestElement;
	private String mErrorMsg;
	private int mOp;
	private File mFile;
	private Handler mMessageHandler;
	private int mIndex = 0;

	private int mProgressUpdateMsg = 0;
    /**
     * Only nSize is used from these elements: current holds the bytes of this transfer, total
     * accumulates finished transfers.
     */
    UniversalElement mProgressTotal = null;  
    UniversalElement mProgressCurrent = null;
    private int mCopyFinishedMsg=0;
    private int mServerErrorMsg=0;
	private DropboxAPI.UploadRequest mRequest;
    /**
     * Monitor shared by waitForObjectNotify and launchForObjectNotify; mNotified latches the
     * signal so a notify sent before the wait is not lost.
     */
    private Object mWaitObject = new Object();
    /**
     * Last byte count reported by a progress callback; stays 0 if none arrived.
     */
    private long mTransmitCount = 0;
    private boolean mNotified = false;
    private boolean mFailed = false;
    /**
     * Shared with the caller: mCopyCnt gets the live byte count, mCopiedCnt the finished bytes,
     * mPath the local download target, and mInterrupt is read to stop the stream.
     */
    private ZeroThread.OperationBreaker mBreaker = null;
    
    public DropboxFileTransmit(DropboxAPI<?> api, 
    		UniversalElement ProgressTotal, UniversalElement ProgressCurrent, 
    		UniversalElement source, UniversalElement dest,  
    		ZeroThread.OperationBreaker Breaker, int op,int index) {
 
        mApi = api;
        mSourceElement = source;
        mDestElement = dest;
        mOp = op;
        mIndex = index;
        mBreaker = Breaker;
        mProgressTotal = ProgressTotal; 
        mProgressCurrent = ProgressCurrent;
        // Starts this transfer's count at zero so the fold into the total in onPostExecute adds
        // only this file's bytes.
        if (mProgressCurrent != null)
        	mProgressCurrent.nSize= 0;
    }

    /**
     * Blocks until launchForObjectNotify is called and then returns the last byte count seen, or -1
     * once the transfer failed other than by the breaker's interrupt. This must not run on the
     * thread that delivers onPostExecute, or that notify can never arrive.
     */
    public long waitForTransmitFinished() {
    	waitForObjectNotify();
		// A failure caused by the breaker's interrupt still reports bytes: with mFailed true,
		// mInterrupt true and 4096 bytes moved, this returns 4096 rather than -1.
		return mFailed && !(mBreaker != null && mBreaker.mInterrupt) ? -1 : mTransmitCount;
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {

    	boolean bResult = false;
        if (mOp == DROPBOX_TM_UPLOAD) {
        	bResult =upload();
        } else if (mOp == DROPBOX_TM_DOWNLOAD) {
			bResult =download();
        }
        return bResult;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
         
    }

    @Override
    protected void onPostExecute(Boolean result) {
    	// Example: total 10000 and current 2500 become total 12500 and current 0, ready for the
    	// next file.
    	if ((mProgressTotal != null)&&(mProgressCurrent != null)){
        	mProgressTotal.nSize += mProgressCurrent.nSize; 
        	mProgressCurrent.nSize = 0;
    	}
    	
    	if(mBreaker != null){
    		// Adds this transfer's bytes to the breaker's finished count and clears its live
    		// count.
    		mBreaker.mCopiedCnt += mTransmitCount;
    		mBreaker.mCopyCnt = 0;
    	}
    	// Set before the notify so a waiter released here reads the outcome.
    	mFailed = !result;
    	launchForObjectNotify();
    }
    
    /**
     * The progress and finish codes become Message.what values; progress messages are sent only
     * when a handler is set.
     */
    public void setMessageHandler(Handler MessageHandler, int nProgressMsg, int nFinishedMsg, int nServerErrorMsg) 
    {
    	mMessageHandler = MessageHandler;
    	mProgressUpdateMsg = nProgressMsg;
    	mCopyFinishedMsg=nFinishedMsg;
    	mServerErrorMsg=nServerErrorMsg;
    }
    
	/**
	 * Waits until a notify has been sent, also one sent before this call. An interrupt ends the
	 * wait early with no error.
	 */
	protected void waitForObjectNotify() 
	{
		if(mWaitObject!=null) {
	    	synchronized (mWaitObject) 
	    	{
	        	try 
	        	{
					// The loop also covers spurious wakeups; mNotified is never reset, so one
					// instance signals completion only once.
					while (!mNotified)
						mWaitObject.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	       }
		}
	}
	
	public void launchForObjectNotify() 
	{
		if(mWaitObject!=null) {
	    	synchronized (mWaitObject) 
	    	{
	    		mNotified = true;
	    		// notify wakes at most one thread blocked on the monitor.
	    		mWaitObject.notify();
	       }
		}
	}
	
	private boolean download() {
		try {
			// Get the metadata of the source entry
			DropboxAPI.Entry dirent = mApi.metadata(mSourceElement.path, 1000, null, true, null);

	        String path = dirent.path;
	    	String cachePath = mDestElement.path;
	        if(mBreaker!=null) {
	        	mBreaker.mPath = cachePath;
	        }

	        try {
				// Creates or truncates the local file at the destination path.
				mFos = new FileOutputStream(cachePath);
			} catch (FileNotFoundException e) {
				mErrorMsg = "Couldn't create a local file to store the image.";
				showError(mErrorMsg);
				// This return skips the failure notify below; onPostExecute later marks the
				// failure and wakes the waiter.
				return false;
			}

			mApi.getFile(path, null, mFos, new ProgressListener() {
	        				
	        		@Override
	        		public long progressInterval() {
	        			// Asks the Dropbox client to call onProgress at most every 100
	        			// milliseconds.
	        			return 100;
	        		}
	        				
	        		@Override
	        		public void onProgress(long bytes, long total) {
	                	if (mMessageHandler != null)
	                	{
	                		if(mBreaker!=null) {
	                			mBreaker.mCopyCnt = bytes;
	                			if(mBreaker.mInterrupt) {
	                				try {
										// Closing the output stream makes getFile's next write
										// fail, so the transfer ends through the exception path.
										mFos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
	                			}
	                		}
	                        Message message = new Message();
	                        message.what = mProgressUpdateMsg;
	                        mMessageHandler.sendMessage(message);
	                	}
	                	mProgressCurrent.nSize = bytes;
	                	mTransmitCount = bytes;
	                	
	                	// Wakes the waiter as soon as all bytes have arrived, which can happen
	                	// before onPostExecute runs.
	                	if(bytes==total) {
	                		launchForObjectNotify();
	                	}
	        		}
	        	});
	        
	        return true;
		} catch (DropboxUnlinkedException e) {
			e.printStackTrace();
		} catch (DropboxPartialFileException e) {
			e.printStackTrace();
		} catch (DropboxServerException e) {
			e.printStackTrace();
		} catch (DropboxIOException e) {
			e.printStackTrace();
		} catch (DropboxParseException e) {
			e.printStackTrace();
		} catch (DropboxException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike; closing a stream the interrupt already closed has
			// no effect.
			if (mFos != null) {
				try {
					mFos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Only the exception paths reach this point, so a waiter is woken, and told of the
		// failure, even though onProgress never reached the total.
		mFailed = true;
		launchForObjectNotify();
		return false;
	}
	
	
	/**
	 * Kept as fields so the progress listeners can close them when the breaker interrupts.
	 */
	FileOutputStream mFos = null;
	FileInputStream mFis = null;
	/**
	 * Sends the local source file to the destination path, which names the remote file (as the
	 * destination of a download names the local file); for example "/Photos/a.jpg". Any existing
	 * remote file there is overwritten.
	 */
	private boolean upload() {
		try {
			mFis = new FileInputStream(mSourceElement.path);
			File file = new File(mSourceElement.path);
			String path = mDestElement.path;
	
			// The size is taken from the local file and passed to the request; the request itself
			// runs later, in mRequest.upload().
			mRequest = mApi.putFileOverwriteRequest(path, mFis, file.length(),
		        new ProgressListener() {
					@Override
					public long progressInterval() {
						return 100;
					}
					
					@Override
					public void onProgress(long bytes, long total) {
	                	if (mMessageHandler != null)
	                	{
	                		if(mBreaker!=null) {
	                			mBreaker.mCopyCnt = bytes;
	                			if(mBreaker.mInterrupt) {
	                				try {
										mFis.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
	                			}
	                		}
	                        Message message = new Message();
	                        message.what = mProgressUpdateMsg;
	                		if (bytes < total) {
    							mProgressCurrent.nSize = bytes;	
	                		}
	                        mMessageHandler.sendMessage(message);
	                	}
	                	mProgressCurrent.nSize = bytes;
	                	mTransmitCount = bytes;
	                	
	                	if(bytes==total) {
	                		launchForObjectNotify();
	                	}
				}
		});
		
		// A null request falls through to the failure handling below without an exception.
		if (mRequest != null) {
			mRequest.upload();
			return true;
		}
		} catch (DropboxUnlinkedException e) {
			e.printStackTrace();
		} catch (DropboxFileSizeException e) {
			e.printStackTrace();
		} catch (DropboxPartialFileException e) {
			e.printStackTrace();
		} catch (DropboxServerException e) {
			e.printStackTrace();
		} catch (DropboxIOException e) {
			e.printStackTrace();
		} catch (DropboxParseException e) {
			e.printStackTrace();
		} catch (DropboxException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (mFis != null) {
				try {
					mFis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached only through a caught exception or a null request, so the waiter is woken with
		// the failure recorded.
		mFailed = true;
		launchForObjectNotify();
		
		return false;
	}
	
	

    /**
     * The message carries arg1 = 1 and the text in obj, under the server-error code from
     * setMessageHandler.
     */
    private void showError(String msg) {
        Message message = new Message();
        message.arg1=1;
    	message.obj = msg;
    	message.what = mServerErrorMsg;
    	mMessageHandler.sendMessage(message);
    }

}
