/*
 * Runs an OAuth 1 login for Dropbox inside the activity's WebView and reports the outcome to a
 * caller Handler. The constructor swaps the file list for the WebView, initCallback sets the
 * success, deny and key-back codes, and doDialog arms a stop timer and starts a thread that
 * fetches a request token and loads the authorization page. A WebViewClient then watches
 * navigation: login and authorize pages stay in the view, the callback URL triggers the
 * access-token exchange, and any other URL counts as denial.
 */
package valrevio.fileexplorer.view.dropbox;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import valrevio.fileexplorer.FileExplorerConnectiveActivity;
import valrevio.fileexplorer.R;

public class DropboxLoginDialog 
{
	FileExplorerConnectiveActivity m_Activity = null;
	
	int			m_nSuccess 								= 0;
	int 		m_nDeny 		= 0;
	int 		m_nKeyBack 		= 0;
	/**
	 * Milliseconds before waitTimeOut stops the WebView load: 30 * 1000 = 30000, that is 30
	 * seconds.
	 */
	int timeout = 30 * 1000;		//30secs
	boolean 	m_bCanceled 								= false;
	
	Handler		m_hMessageHandler 						= null;;
	
	WebView					m_Webview = null;
	LinearLayout m_FileContentLayout = null;
	Thread m_LoginThread = null;
	
	String				m_sACCESS_KEY = "";
	String				m_sACCESS_SECRET = "";
	
	//+++dropbox 
	CommonsHttpOAuthConsumer m_Consumer;
	CommonsHttpOAuthProvider m_Provider;

	private Handler mHandlerTime	=	new Handler();
	
	enum ErrorMsg
	{
		OK,
		SERVER_NAME_EMPTY,
		SERVER_NOT_AVAILABLE
	}
	ErrorMsg		m_errMsg = ErrorMsg.OK;
	
	//=======================================
	//constructor
	//=======================================	
	public DropboxLoginDialog(FileExplorerConnectiveActivity Activity, Handler hHandler)
	{
		m_Activity = Activity;
		m_hMessageHandler = hHandler;
		
		if( m_Activity != null )
		{
			m_FileContentLayout = (LinearLayout)m_Activity.findViewById(R.id.filecontentLayout);
			m_Webview = (WebView)m_Activity.findViewById(R.id.filecontentWebView);	
			
			m_FileContentLayout.setVisibility( View.INVISIBLE );
			m_Webview.setVisibility( View.VISIBLE);
		}
	}

	public void init(String szTitle, String szPrompt, String szOKBtn, String szCancelBtn)
	{
	}
	
	public void init()
	{
		//+++update the info
		m_bCanceled = false;
	}
	
	public void initCallback( int nSuccess, int nDeny, int nKeyBack )
	{
		m_nSuccess = nSuccess;
		m_nDeny = nDeny;
		m_nKeyBack		= nKeyBack;
	}
	
	/**
	 * Sends the string "loaded" for both values instead of tokens, so the receiver of m_nKeyBack
	 * gets no access pair.
	 */
	public void onBackKey()
	{
		//+++cancel dropbox account relate things
		m_sACCESS_KEY = "loaded";
		m_sACCESS_SECRET = "loaded";
		
		SendMessage( m_nKeyBack );
	}
	
	public void hide()
	{
	}
	
	public void doDialog()
	{
		hide();

		// The timeout is posted before the login thread starts, so a load that never finishes is
		// stopped after timeout ms; onPageFinished removes it.
		mHandlerTime.postDelayed(waitTimeOut, timeout);//stop loading on timeout
		goLoginDropboxRESTTask();
		
		TableLayout.LayoutParams lp = new TableLayout.LayoutParams();

		if( lp != null && m_Webview != null )
		{
			lp.width = TableLayout.LayoutParams.WRAP_CONTENT;
			lp.height = m_Activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
			m_Webview.setLayoutParams(lp);
		}
	}
	
	public void stopDialog()
	{
		// With m_bCanceled set, any later onPageFinished skips onBackKey and sends no key-back
		// message.
		m_bCanceled = true;
		m_Webview.stopLoading();
		hide();
	}
	
	protected void SendMessage(int nMessage)
	{
		if( m_hMessageHandler == null )
			return;
		
		//+++send login result
		Message message = new Message();
		message.what = nMessage;
		
        // Whatever code is sent, the current key and secret go along under ACCESS_KEY and
        // ACCESS_SECRET; with m_nSuccess they hold the access token pair.
        Bundle bData = new Bundle();
        bData.putString("ACCESS_KEY", m_sACCESS_KEY);
        bData.putString("ACCESS_SECRET", m_sACCESS_SECRET);
        message.setData(bData);
	
		m_hMessageHandler.sendMessage( message );
	}

	private boolean getDropboxToken( String callbackUrl )
	{
		// When the callback URL has no oauth_verifier parameter, getQueryParameter returns null
		// and that null goes to retrieveAccessToken.
		String verifier = Uri.parse(callbackUrl).getQueryParameter("oauth_verifier");

        boolean bResult = false;
        try 
        {
			m_Provider.retrieveAccessToken(m_Consumer, verifier);
			bResult = true;
		} 
        catch (OAuthMessageSignerException e) 
		{
			e.printStackTrace();
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		}

        // If the exchange fails, the exception is printed, both values are set to "deny" and
        // false is returned.
        m_sACCESS_KEY = bResult ? m_Consumer.getToken() : "deny";
        m_sACCESS_SECRET = bResult ? m_Consumer.getTokenSecret() : "deny";
        return bResult;
	}
	
	private void goLoginDropboxRESTTask()
	{
		// The request-token call does network I/O, so it runs on this new thread rather than the
		// caller's.
		m_LoginThread = new Thread() {
			@Override
			public void run() {
				loginDropboxRESTful();
			}
		};
		m_LoginThread.start();
	}
	
	private void loginDropboxRESTful()
	{
		String DropB_key 		= "YOUR_DROPBOX_APP_KEY";
		String DropB_secret		= "YOUR_DROPBOX_APP_SECRET";		
		String request_url 		= "https://api.dropbox.com/1/oauth/request_token";
  	  	String authorization_url = "https://www.dropbox.com/1/oauth/authorize";
  	  	String access_url 		= "https://api.dropbox.com/1/oauth/access_token";
  	  	String callBack_url 	= "db-YOUR_DROPBOX_APP_KEY://app-callback.example";
  	  
        // Consumer and provider are rebuilt on every login, so getDropboxToken exchanges against
        // the request token fetched in this same run.
        m_Consumer = new CommonsHttpOAuthConsumer(DropB_key, DropB_secret);
        m_Provider = new CommonsHttpOAuthProvider(request_url, access_url, authorization_url);
		
		try 
		{
			// The provider keeps the request token in m_Consumer and returns the authorization URL
			// that the WebView then loads.
			String authURL = m_Provider.retrieveRequestToken(m_Consumer, callBack_url);
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
      	  	intent2.setData(Uri.parse(authURL));
      	  	
      	  	//+++call the webview
      	  	m_Webview.getSettings().setSavePassword(false);
      	  	m_Webview.getSettings().setJavaScriptEnabled(true);
      	  	
      	  	m_Webview.setVisibility( View.VISIBLE);
      	  	// Removes all WebView cookies before the authorization page loads, so any earlier
      	  	// session is dropped.
      	  	clearCookies();
      	  	
      	  	m_Webview.setWebViewClient(new WebViewClient() 
      	  	{
      	  		@Override
      	  		public void onPageFinished(WebView view, String url) {
      	  			super.onPageFinished(view, url);
      	  			
      	  		mHandlerTime.removeCallbacks(waitTimeOut);
      	  		
      	  			// Unless stopDialog ran, every page that finishes, including the authorization
      	  			// page, goes to onBackKey and reports m_nKeyBack.
      	  			if (!m_bCanceled ){
      	  				
      	  				m_Webview.setVisibility( View.VISIBLE);
      	  				m_bCanceled = false;
      	  				onBackKey();
      	  			}
      	  			Log.e("onPageFinished", url);
      	  		}

      	  		@Override
      	  	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
      	  		{
      	  			Log.e("shouldOverrideUrlLoading", url);
      	  			
      	  			// Returning true below means the WebView itself never follows a link; only
      	  			// URLs containing login or authorize are reloaded here by hand.
      	  			if (url.contains("login") || url.contains("authorize")) 
      	  			{
      	  					view.loadUrl(url);
      	  			}
      	  			else
      	  			{
      	  				view.clearView();
      	  				// A URL with the app-site marker is taken as the callback carrying the
      	  				// verifier: a good exchange sends m_nSuccess with the token pair, a failed
      	  				// one m_nDeny with deny values.
      	  				if (url.contains("app-site.example")) 
      	  				{      	  			      	  			
      	  					SendMessage( getDropboxToken(url) ? m_nSuccess : m_nDeny );
      	  				}
      	  				else{   
      	  					
      	  					m_sACCESS_KEY = "deny";
      	  					m_sACCESS_SECRET = "deny";
      	  					
      	  					SendMessage( m_nDeny );      	  				
      	  				}
      	  				m_Webview.setVisibility( View.INVISIBLE);
      	  			}
		              return true;//return true, the webview does't run
		        }
      		});
      	  	m_Webview.loadUrl(Uri.parse(authURL).toString());	
		} catch (Exception e) {

			e.printStackTrace();
			// A failure before the page loads, such as the request-token fetch, sends m_nDeny with
			// whatever key and secret were last set.
			SendMessage( m_nDeny );
		}
	}
	private void clearCookies()
  {
      // CookieManager needs a CookieSyncManager instance to exist first
			CookieSyncManager.createInstance(m_Activity);
      final CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.removeAllCookie();
  }
	
    private final Runnable waitTimeOut = new Runnable()
	{
	    public void run()
  	  {
  	  		// Runs on mHandlerTime after timeout ms unless onPageFinished removed it first; it
  	  		// only stops the load and sends no message.
  	  		m_Webview.stopLoading();
  	  }
  	};
}
