/*
 * Keeps two refresh intervals and an ad address. They are first loaded from a small tagged file on
 * external storage and then refreshed from a web page. readIntervalFromURL applies the saved
 * values synchronously, then starts a background thread that downloads the page. The thread reads
 * the 8 characters after each of the m_szTagParam1/2 keys as numbers, takes a URL from between
 * adurl tags, updates the fields through the setters and saves the file. The setters count real
 * changes in m_nParamChanged, and writeConfig uses that count to skip the write when nothing
 * changed. The getters show fetched values only after the thread has set them.
 */
package valrevio.fileexplorer;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdRequestInterval {

	/**
	 * Holds the most recently started fetch thread; each readIntervalFromURL call replaces the
	 * reference without stopping an earlier thread.
	 */
	Thread m_readThread = null;
	
	/**
	 * Defaults are 20*1000 = 20000 and 3*60*1000 = 180000, replaced by the saved file or the page;
	 * getInterval1/setInterval1 use the failure value and getInterval2/setInterval2 the success
	 * value.
	 */
	int  m_nIntervalOnFailure = 20*1000;  
	int  m_nIntervalOnSuccess = 3*60*1000; 
	
	/**
	 * Keys searched for in the downloaded page; the 8 characters after each key are parsed as an
	 * int.
	 */
	String m_szTagParam1 = "fileexplorer001:";
	String m_szTagParam2 = "fileexplorer002:";
	String m_szTagAdURL1 = "<adurl>";
	String m_szTagAdURL2 = "</adurl>";

	//
	// Config file
	//
	String m_szTagSuccess1 = "<success>";
	String m_szTagSuccess2 = "</success>";
	String m_szTagFailed1 = "<failed>";
	String m_szTagFailed2 = "</failed>";

	String m_szURL = "http://ad-interval.example/";
	String m_szAdURL = "";
	String m_szConfigPath = "";
	String m_szZeroConfigPath = "/.zerostudio/explorer/config/ad.prm";
	/**
	 * Counts setter calls that actually changed a value; writeConfig writes only when the count is
	 * above zero and then resets it.
	 */
	int    m_nParamChanged = 0;
	
	public String getURL()
	{
		return m_szURL;
	}
	
	public void setURL(String szURL)
	{
		m_szURL = szURL;
	}
	
	
	public void setParam1Key(String szTag1)
	{
		m_szTagParam1 = szTag1;
	}
	
	public void setParam2Key(String szTag1)
	{
		m_szTagParam2 = szTag1;
	}
	
	public int getInterval1() {
		return m_nIntervalOnFailure;
	}

	public int getInterval2() {
		return m_nIntervalOnSuccess;
	}

	public String getAdURL() {
		return m_szAdURL;
	}
	
	public void setAdURL(String szAdURL)
	{
		m_szAdURL = szAdURL;
	}
	
	/**
	 * Setting the current value again, e.g. 20000 on a fresh object, leaves the change count
	 * alone, so no write follows.
	 */
	public void setInterval1(int value) {
		if (m_nIntervalOnFailure != value)
		{
			m_nParamChanged++;
			m_nIntervalOnFailure = value;
		}
	}

	public void setInterval2(int value) {
		if (m_nIntervalOnSuccess != value)
		{
			m_nParamChanged++;
			m_nIntervalOnSuccess = value;
		}
	}
	
	public void writeConfig()
	{
		if (m_nParamChanged > 0)
		{
			String szTemp = getStoragePath() + m_szZeroConfigPath;
			writeConfig(szTemp, m_nIntervalOnSuccess, m_nIntervalOnFailure);
			m_nParamChanged = 0;
		}
	}
	
	public String getStoragePath()
	{
		String szStoragePath = null;
		
		// Yields null when the medium state is "removed" or the directory does not exist.
		if (!Environment.getExternalStorageState().equals("removed"))
		{
			File fdSDCardpath = Environment.getExternalStorageDirectory();
			if ( (fdSDCardpath != null)
					&& fdSDCardpath.exists() )
			{
				szStoragePath = fdSDCardpath.getPath();
			}
		}
		
		return szStoragePath;
	}
	
	private boolean writeConfig(String szConfig, int nSuccess, int nFailed)
	{
		boolean bWritten = false;
		
		try {
			File fdNew = new File(szConfig);
			if (fdNew.exists() == false)
			{
				File fdParent = new File( fdNew.getParent() );
				if (fdParent != null)
				{
					if (fdParent.exists() == false)
					{
						// Parent directories are created first because createNewFile throws when
						// they are absent.
						fdParent.mkdirs(); 
					}
				}					
				fdNew.createNewFile();
			}
	
			// Builds two lines: success 180000 and failure 20000 give <success>180000</success>
			// then <failed>20000</failed>, the layout readConfig parses back.
			String szNewConfig = String.format("%s%d%s\n%s%d%s", 
					m_szTagSuccess1, nSuccess, m_szTagSuccess2,
					m_szTagFailed1, nFailed, m_szTagFailed2); 
		
			// Opening without append truncates the file, so each save replaces the previous
			// values.
			FileOutputStream fileOutPutStream = new FileOutputStream(szConfig);
				
			if (fileOutPutStream != null)
			{
				OutputStreamWriter writer = new OutputStreamWriter(fileOutPutStream);
				writer.write(szNewConfig);
				writer.flush();
				writer.close();
			}
				
			fileOutPutStream.close();
			bWritten = true;
		} catch ( Exception e){	
		}
		
		// True only when every step finished; any exception is swallowed and leaves false.
		return bWritten;
	}

	/**
	 * Applies the intervals from the tagged file at szConfig and returns the line that ended the
	 * scan: null at end of file or when the file was not read, and an empty string if a blank line
	 * stopped it.
	 */
	public String readConfig(String szConfig)
	{
		String szLine = null;
		if (szConfig != null)
		{
			try {
				if (szConfig.length() > 0 )
				{
					File fdConfig = new File(szConfig);
					if (fdConfig.exists() && fdConfig.canRead())
					{
						InputStream fileInputStream = new FileInputStream(fdConfig);
						InputStreamReader reader = new InputStreamReader(fileInputStream);
						BufferedReader is = new BufferedReader(reader);
						
						//
						// get the first line
						//
						szLine = is.readLine();
						int  nValueSuccess = -1;
						int  nValueFailed = -1;
						// A blank line ends the scan, so tags after it are ignored; a tag may sit
						// on any line, and a later match overrides an earlier one.
						while(  (szLine != null) 
								&& (szLine.length() > 0)  )
						{
							int nTagIdx1 = szLine.indexOf(m_szTagSuccess1);
							int nTagIdx2 = szLine.indexOf(m_szTagSuccess2);
							if ( (nTagIdx2 > nTagIdx1)
									&& (nTagIdx1 >= 0) )
							{
								String szIntervalValue = szLine.substring( nTagIdx1 + m_szTagSuccess1.length(), nTagIdx2 );
								// A non-numeric value throws here, which jumps to the catch and
								// skips both assignments below, so neither interval changes.
								nValueSuccess = Integer.parseInt(szIntervalValue);
							}										

							nTagIdx1 = szLine.indexOf(m_szTagFailed1);
							nTagIdx2 = szLine.indexOf(m_szTagFailed2);
							if ( (nTagIdx2 > nTagIdx1)
									&& (nTagIdx1 >= 0) )
							{
								String szIntervalValue = szLine.substring( nTagIdx1 + m_szTagFailed1.length(), nTagIdx2 );
								nValueFailed = Integer.parseInt(szIntervalValue);
							}										
							
							szLine = "";
							szLine = is.readLine();
						}
						
						// -1 marks a tag that was not found; only non-negative parsed values
						// replace the current intervals.
						if (nValueSuccess >= 0)
						{
							m_nIntervalOnSuccess = nValueSuccess;
						}
						
						if (nValueFailed >= 0)
						{
							m_nIntervalOnFailure = nValueFailed;
						}
					}
				}
			} catch ( Exception e){	
			}
		}
		
		return szLine;
	}
	
	public void readIntervalFromURL(String szURL)
	{
		// Saved values are applied before the thread starts, so they are in effect even if the
		// download fails.
		String szTemp = getStoragePath() + m_szZeroConfigPath;
		readConfig(szTemp);
		setURL(szURL);
		
		m_readThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					String szURL = getURL();
				    URL url = new URL(szURL);
				    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				    
				    conn.setDoInput(true);
				    conn.setConnectTimeout(10000);
				    conn.setRequestMethod("GET");
				    conn.setRequestProperty("accept", "*/*");
				    // Get Reponse Code
				    int resCode = conn.getResponseCode();
				    if (resCode==HttpURLConnection.HTTP_OK)
				    {
				    	conn.connect();
				    	InputStream stream = conn.getInputStream();
					    // Reads in 4096-byte chunks, decoding each chunk separately with the
					    // platform default charset and appending it to the page string.
					    byte[] data = new byte[4096];
					    int length = stream.read(data);
					    String szPageStr = "";
					    while (length > 0)
					    {
					    	String str = new String(data, 0, length);
					    	szPageStr +=  str;
					    	length = stream.read(data);					    	
					    }
					    
					    length = szPageStr.length();
					    
				    	//parse the value
					    int nFindIdx = szPageStr.indexOf(m_szTagParam1);
					    // For the default 16-character key, nParamLen is 16 + 8 + 2 = 26; a key
					    // found at index 100 needs a page longer than 126 characters, and then 8
					    // characters such as 00020000 become 20000.
					    int nParamLen = m_szTagParam1.length() + 8 + 2; // fexxxxxxxx{0x0a}{0x0d}
					    int nParamValue = 0;
					    if (nFindIdx >= 0)
					    {
					    	if ( (nFindIdx+nParamLen) < length )
					    	{
					    		int nBegin = nFindIdx + m_szTagParam1.length();
					    		String szParamValue = szPageStr.substring(nBegin, nBegin+8);
				    			nParamValue = Integer.parseInt( szParamValue );	
				    			setInterval1(nParamValue);
					    	}
					    }

					    nFindIdx = szPageStr.indexOf(m_szTagParam2);
					    nParamLen = m_szTagParam2.length() + 8 + 2;  // fexxxxxxxx{0x0a}{0x0d}
					    // Starts from the current success value, so when the key is missing the
					    // setInterval2 call in the ad URL block changes nothing.
					    nParamValue = getInterval2();
					    if (nFindIdx >= 0)
					    {
					    	if ( (nFindIdx+nParamLen) < length  )
					    	{
					    		int nBegin = nFindIdx + m_szTagParam2.length();
					    		String szParamValue = szPageStr.substring(nBegin, nBegin+8);
				    			nParamValue = Integer.parseInt( szParamValue );	
				    			setInterval2(nParamValue);
					    	}
					    }
					    
					    // Saves only if a setter changed a value; this runs before the ad URL is
					    // parsed.
					    writeConfig();    //write to config
					    
					    int nBeginIdx = szPageStr.indexOf(m_szTagAdURL1);
					    // Stays 0 when the opening tag is absent, which makes the check below
					    // fail.
					    int nEndIdx = 0;
					    if (nBeginIdx >= 0)
					    {
					    	nEndIdx = szPageStr.indexOf(m_szTagAdURL2);
					    	// Sets interval 2 to the parsed second param, or keeps it if none was
					    	// parsed.
					    	setInterval2(nParamValue);
					    }

					    if ( (nEndIdx > nBeginIdx)
					    		&& (nBeginIdx >= 0) )
					    {
					    	// Takes the text between the tags; an empty result keeps the previous
					    	// ad URL.
					    	String szAdURL = szPageStr.substring( nBeginIdx + m_szTagAdURL1.length(), nEndIdx );
					    	if ( (szAdURL != null)
					    			&& (szAdURL.length()>0)  )
					    	{
					    		setAdURL(szAdURL);
					    	}					    	
					    }
					    
					    stream.close();
					    conn.disconnect();
				    }
				}
				catch (Exception e)
				{
				}
			}
		};
		
		m_readThread.start();
	}

}
