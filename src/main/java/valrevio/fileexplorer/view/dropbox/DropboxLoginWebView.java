/*
 * Runs a Dropbox OAuth 1 login inside a WebView supplied by the caller and reports the result
 * through a Handler. beginAuthTask starts a background thread that builds the signpost consumer
 * and provider, fetches a request token and loads the authorization page. A WebViewClient then
 * watches each redirect and exchanges the verifier once the callback carries uid and oauth_token.
 * Every outcome is posted via SendMessage with the current key and secret in a Bundle.
 * initMessageHandler must run before any of this, otherwise no messages are sent. show also
 * remembers the browse mode and path in use, so the caller can return there after the login page.
 */
package valrevio.fileexplorer.view.dropbox;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import valrevio.fileexplorer.FileExplorerConnectiveActivity.BrowseMode;
import valrevio.fileexplorer.R;

public class DropboxLoginWebView 
{
	Context m_Context = null;
	WebView m_Webview = null;
	Thread  m_LoginThread = null;
	
	String  m_InitURL = "";
	/**
	 * Defaults to local mode with an empty path until show records a mode other than the web view.
	 */
	BrowseMode m_PreviousBrowseMode = BrowseMode.BM_LOCAL;
	String  m_PreviousPathBar = "";
	
	/**
	 * Both values are copied into every message Bundle; they are set to "deny" after any failed or
	 * abandoned login.
	 */
	String  m_sACCESS_KEY = "";
	String  m_sACCESS_SECRET = "";
	Handler m_hMessageHandler = null;
	int m_nCallbackSuccess = 0;
	int m_nCallbackDeny = 0;
	int m_nCallbackLoadedPage = 0;
	int m_nKeyBack = 0;
    CommonsHttpOAuthConsumer m_Consumer;
    CommonsHttpOAuthProvider m_Provider;
	
	public DropboxLoginWebView(Context context, View view)
	{
		m_Context = context;
		m_Webview = (WebView) view;
		if ( m_Webview != null )
		{
			m_Webview.setBackgroundColor(R.drawable.bg);
		}
	}

	public void registeBackKeyCallback(int msgCallback)
	{
		m_nKeyBack = msgCallback;
	}
	
	/**
	 * The three ids become Message.what values: success after a token exchange, failure when the
	 * redirect lacks the token or the exchange fails, loaded page after every finished page load.
	 */
	public void initMessageHandler(Handler handler, int authSuccess, int authFailure, int loadedPage)
	{
		m_hMessageHandler = handler;
		m_nCallbackSuccess = authSuccess;
		m_nCallbackDeny = authFailure;
		m_nCallbackLoadedPage = loadedPage;
	}
	
	public BrowseMode getPreviousMode()
	{
		return m_PreviousBrowseMode;
	}
	
	public String getPreviousPath()
	{
		return m_PreviousPathBar;
	}
	
	public void show(String initURL, BrowseMode current, String currentPathString)
	{
		// While the web view is already showing, repeated calls keep the mode and path from before
		// it opened.
		if ( current != BrowseMode.BM_WEB_VIEW )
		{
			m_PreviousBrowseMode = current;
			m_PreviousPathBar = currentPathString;
		}
		
		// A null or empty URL only records the previous state and loads nothing.
		if ( initURL != null 
			&& initURL.length() > 0 )
		{
			m_InitURL = initURL;
			show();
		}
	}
	
	

	private final Runnable waitTimeOut = new Runnable()
	{
		public void run()
		{
			
		}
	};
	
	private void show()
	{
		m_Webview.getSettings().setJavaScriptEnabled(true);
		m_Webview.setVisibility(View.VISIBLE);
		
		// Returning false leaves every touch to the WebView's own handling.
		m_Webview.setOnTouchListener(new View.OnTouchListener() {
			@Override  
            public boolean onTouch(View v, MotionEvent event) {  
           
                return false;  
            }});
		try
		{
			m_Webview.setWebViewClient(new WebViewClient(){
				public void onPageFinished(WebView view, String url)
				{
					super.onPageFinished(view, url);
				}

		        public boolean shouldOverrideUrlLoading(WebView view, String url) {

		            return super.shouldOverrideUrlLoading(view, url);


		        }
			});
			
			m_Webview.loadUrl(Uri.parse(m_InitURL).toString());
		}
		catch(Exception e){}
	}
	
	/**
	 * Exchanges the verifier from the callback URL for an access token; on an OAuth failure the
	 * exception is printed, both values are set to "deny" and false is returned.
	 */
	private boolean getDropboxToken(String callbackUrl)
	{
    	String oauth_verifier = Uri.parse(callbackUrl).getQueryParameter("oauth_verifier");
      
    	boolean bResult = false;
		try {
			m_Provider.retrieveAccessToken(m_Consumer, oauth_verifier);
			bResult = true;
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		}  
		
		// After a successful retrieveAccessToken the consumer holds the access token and secret,
		// so they are read from it here.
		m_sACCESS_KEY = bResult ? m_Consumer.getToken() : "deny";
		m_sACCESS_SECRET = bResult ? m_Consumer.getTokenSecret() : "deny";
		return bResult;
	}
	
	public void beginAuthTask()
	{
		// The OAuth calls make network requests, which Android forbids on the main thread.
		m_LoginThread = new Thread(){
			public void run()
			{
				loginDropboxRESTful();
			}};
		m_LoginThread.start();
	}
	
	private void loginDropboxRESTful()
	{
		String request_url      = "https://api.dropbox.com/1/oauth/request_token" ;
    	String authorization_url = "https://www.dropbox.com/1/oauth/authorize" ;
    	String access_url       = "https://api.dropbox.com/1/oauth/access_token" ;
        String callBack_url     = "db-YOUR_APP_KEY://valrevio.fileexplorer";
		String APP_KEY = "YOUR_APP_KEY";
		String APP_SECRET = "YOUR_APP_SECRET";
		m_Consumer = new CommonsHttpOAuthConsumer(APP_KEY, APP_SECRET);
	    m_Provider = new CommonsHttpOAuthProvider(
	    	request_url,
	    	access_url,
	    	authorization_url);
        try 
        {
            // The returned URL is the authorization page; after the user approves, the provider
            // redirects to callBack_url, which shouldOverrideUrlLoading catches.
            String authURL = m_Provider.retrieveRequestToken(m_Consumer, callBack_url);  
			m_Webview.getSettings().setSavePassword(false);
			m_Webview.getSettings().setJavaScriptEnabled(true);
			m_Webview.setBackgroundColor(Color.WHITE);
			m_Webview.setVisibility(View.VISIBLE);

			m_Webview.setWebViewClient(new WebViewClient()
			{
				@Override   
		        public void onPageFinished (WebView view, String url) {
					super.onPageFinished(view, url);
					
					// Page-loaded notices are delayed by 500 ms.
					SendMessage(m_nCallbackLoadedPage, 500);
				}
				
				@SuppressWarnings("deprecation")
				@Override    
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Query parameters carry OAuth tokens, so only the address part is logged
					Log.e("shouldOverrideUrlLoading", url.split("\\?")[0]);
					boolean bHandled = false;
					// Any URL containing "login" or "authorize" stays inside the login flow; every
					// other URL ends it. A callback URL such as …?uid=…&oauth_token=… leads to the
					// token exchange, and any other URL counts as a denial.
					if ( url.contains("login") || url.contains("authorize") )
					{
						bHandled = true;
						view.loadUrl(url);
					}
					else
					{
						bHandled = true;
						
				        view.clearView(); 
	
				        if (url.contains("uid=")
				        	&& url.contains("oauth_token="))
				        {
				        	SendMessage(getDropboxToken(url) ? m_nCallbackSuccess : m_nCallbackDeny, 0);
				        	// The view is hidden after the exchange whether it succeeded or
				        	// failed.
				        	m_Webview.setVisibility(View.INVISIBLE);
				        }
				        else
				        {
				        	m_sACCESS_KEY = "deny";
				        	m_sACCESS_SECRET = "deny";
				        	SendMessage(m_nCallbackDeny, 0);
				        }
					}
					return bHandled;
		        }    
		    });
			m_Webview.loadUrl(Uri.parse(authURL).toString());
        }
		catch (Exception e) 
		{
		    e.printStackTrace();
		}
	}
	
    public void clearCookies()
	{
		// Removes all WebView cookies, so a later login does not reuse a saved Dropbox session.
		CookieSyncManager.createInstance(m_Context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
	
	protected void SendMessage(int nMessage, int nDelay)
	{
		// With no handler registered, messages are dropped silently.
		if ( m_hMessageHandler != null )
		{
			Message message = new Message();
			message.what = nMessage;
			Bundle bData = new Bundle();
			bData.putString("ACCESS_KEY", m_sACCESS_KEY);
			bData.putString("ACCESS_SECRET", m_sACCESS_SECRET);
			message.setData(bData);
			
			// A delay of zero or less sends the message immediately.
			if ( nDelay > 0 )
			{
				m_hMessageHandler.sendMessageDelayed(message, nDelay);
			}
			else
			{
				m_hMessageHandler.sendMessage(message);
			}
		}
	}
}
