package valrevio.fileexplorer.dialog;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import valrevio.fileexplorer.FileExplorerConnectiveActivity;
import valrevio.fileexplorer.FileExplorerConnectiveActivity.MediaType;
import valrevio.fileexplorer.GlobalUtilities;
import valrevio.fileexplorer.R;
import valrevio.fileexplorer.zeroservice.UniversalElement;

public class ServiceWebViewDialog {
	FileExplorerConnectiveActivity 	  m_Activity		= null;
	Dialog							  m_Dialog			= null;
	
	WebView 		m_Webview  = null;
	String			mInitURL = "";
	
	public ServiceWebViewDialog(FileExplorerConnectiveActivity context){
		m_Activity = context;
		m_Dialog = new Dialog(m_Activity, android.R.style.Theme_Translucent_NoTitleBar);		
		m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);						
		m_Dialog.setContentView(R.layout.dropbox_login_dialog);
		m_Dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);		
		// doDialog uses this view without a null check, so the layout must contain dropboxWebView.
		m_Webview = (WebView) m_Dialog.findViewById(R.id.dropboxWebView);	
	}
	
	public void doDialog(String szURL){
		if ( szURL != null ){
			if ( szURL.length() > 0 ){
				// Null or empty URLs are ignored, and the dialog is not shown.
				mInitURL = szURL;
				doDialog();
			}
		}
	}
	
	private void doDialog(){
		m_Webview.getSettings().setSavePassword(false);
		m_Webview.getSettings().setJavaScriptEnabled(true);
		m_Webview.setVisibility(View.VISIBLE);
		try {
			m_Webview.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {						
					super.onPageFinished(view, url);
											
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean bResult = false;
					// A temporary element carries the URL as its path so that getMediaType can
					// classify it.
					UniversalElement element = new UniversalElement();
					element.path = url;
					MediaType mediaType = GlobalUtilities.getMediaType(element);
					
					// audio/video links are opened by the player instead of the web view
					if (((mediaType == MediaType.MEDIA_AUDIO) || (mediaType == MediaType.MEDIA_VIDEO))
							&& (null != m_Activity)){
						element.szAccountType = "dlna://";
						m_Activity.openIntent(element);
						// Returning true tells the WebView the link is handled, so it does not
						// load it.
						bResult = true;					
					} else {
						bResult = super.shouldOverrideUrlLoading(view, url);
					}
					 
			         return bResult;
			    }
			});
			// Any exception from setting the client or loading is swallowed, and the dialog is
			// shown anyway.
			m_Webview.loadUrl(Uri.parse(mInitURL).toString());
		} catch (Exception e) {}

		m_Dialog.show();
	}
}
