/*
 * Presents one path on a local disk, an SMB share through jcifs, an FTP server through Apache
 * Commons Net, a Dropbox account through DropboxAgent or a DLNA source behind one interface, with
 * nearly every method switching on m_Style. The constructor calls init, which builds the backend
 * handle from the UniversalElement, and then login, which connects or authenticates. Browsing
 * calls enumElements to cache a listing and then getElements(index) to turn its entries into
 * UniversalElements. Copy, delete, count, depth and search walk folders by building a new
 * CommonFile for each child, stop at m_nMaximumRecursiveLevel, post progress to an Android Handler
 * and check the OperationBreaker's mInterrupt between entries. Most FTP work goes through one
 * static FTPClient and its cached connect parameters, shared by every instance, and failures are
 * mostly recorded in mError for callers to read with getError instead of being thrown.
 */
package valrevio.fileexplorer.zeroservice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.parser.ParserInitializationException;

import valrevio.fileexplorer.thread.ZeroThread.OperationBreaker;
import valrevio.fileexplorer.zeroservice.UniversalElement.AccountType;
import valrevio.fileexplorer.zeroservice.UniversalElement.ElementType;

public class CommonFile {
	/**
	 * Nesting limit for the recursive walks: a call whose level is 10 or more records
	 * STATUS_RECURSIVE_OVER and goes no further, so with the top call at level 0 only calls at
	 * levels 0 to 9 do any work.
	 */
	public static final int m_nMaximumRecursiveLevel = 10;
	class CountInfo {
		int countSize=0;
		int countFiles=0;
	}
	
	/**
	 * Coarse kind reported by getType; only SMB and local paths are classified, everything else
	 * stays TYPE_OTHERS.
	 */
	enum Type {
		TYPE_SERVER,
		TYPE_WORKGROUP,
		TYPE_FILE,
		TYPE_FOLDER,
		TYPE_PIPE,
		TYPE_COMM,
		TYPE_SHARED,
		TYPE_OTHERS
	}

	/**
	 * Thumbnail category chosen by getMediaType from the file extension alone.
	 */
	enum THUMB_TYPE{
		THUMB_AUDIO,
		THUMB_VIDEO,
		THUMB_PHOTO,
		THUMB_UNSUPPORT
	}
	
	/**
	 * Per-instance status. Each operation writes it, often several times in a row so the last
	 * write wins, and when a recursive step fails the child CommonFile's status is copied up with
	 * setStatus(child.getError()).
	 */
	CommonError mError=new CommonError();
	/**
	 * The element this instance stands for, taken from element.duplicate(); loadAccount writes
	 * login fields into it, and children built during a walk start from its duplicate(path).
	 */
	UniversalElement mCurrentElement=null;
	UniversalElement.AccountType m_Style=UniversalElement.AccountType.ACCOUNT_LOCAL;
	SmbFile m_smbFile=null;
	SmbFile[] m_smbFiles=null;
	File m_fdFile=null;
	File[] m_fdFiles=null;
	/**
	 * Static, so every CommonFile in the process talks through the same FTP control connection;
	 * init creates it once and later instances reuse it. Its working directory, pending transfer
	 * and transfer type are therefore state shared between instances.
	 */
	static FTPClient m_ftpClient=null;
	/**
	 * These four static fields record the host, port text, user and password given to the last
	 * connect on m_ftpClient; login compares them to decide whether a connected client can be
	 * reused.
	 */
	static String mFtpConnectHost="";
	static String mFtpConnectPort="";
	static String mFtpConnectUser="";
	static String mFtpConnectPassword="";
	/**
	 * Set by copyFile; the stream copies add each written chunk to its mCopyCnt and return that
	 * running total, and getCopyProgress reads it.
	 */
	OperationBreaker mBreaker = null;
	/**
	 * Chunk size for streamCopy: 81920 bytes, that is 80 KiB per read and write.
	 */
	final int m_nMaximumBuffer=81920;
	/**
	 * NTLM credentials for SMB; null makes SmbFile objects without credentials. Replaced by login
	 * and getAuthentication, and copied into elements by SmbToUniversalElement.
	 */
	NtlmPasswordAuthentication m_Authentication=null;
	/**
	 * Separate FTP client opened by getOutputStream for an upload. A Commons Net client carries
	 * one transfer at a time until completePendingCommand, so keeping the upload off the shared
	 * m_ftpClient lets an FTP-to-FTP copy read from that client while writing through this one.
	 * closeOutputStream finishes and drops it.
	 */
	FTPClient mFtpClientOutputStream=null;
	/**
	 * Listing cached by ftpChangeDir for getElements; delete also overwrites it with the listing
	 * it fetches.
	 */
	FTPFile[] m_arrftpFiles=null;
	DropboxAgent mDropboxAgent=null;
	/**
	 * Socket read timeout in milliseconds, passed to setSoTimeout after connect: 1000000 ms is
	 * about 16.7 minutes.
	 */
	int nTimeout=1000000; 

	/**
	 * The walks below stop on the OperationBreaker's mInterrupt, not on this flag; resetInterrupt
	 * clears it.
	 */
	boolean m_bInterruptFlag=false;
	private boolean isInterrupt() {
		return m_bInterruptFlag;
	}
	
	private void setInterrupt(boolean interrupt) {
		m_bInterruptFlag = interrupt;
	}
	
	public void resetInterrupt() {
		setInterrupt(false);
	}
	
	/**
	 * Set by init for DLNA accounts by casting the element itself, so a DLNA element has to be a
	 * DLNAImp or init throws ClassCastException; enumElements and getElements query it.
	 */
	DLNAImp m_DLNAImp=null;
	
	/**
	 * Each child that a walk creates goes through this constructor and so logs in again; for FTP
	 * the reuse check in login keeps that from reconnecting while host, port, user and password
	 * match.
	 */
	public CommonFile(UniversalElement element) {
		init(element);
		login();
	}
	
	/**
	 * Applies only to SMB and FTP; for FTP it changes the static client and so affects every
	 * instance. Other account types ignore the call.
	 */
	public void setConnectTimeout(int ms) {
		switch(m_Style) {
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) 
				m_smbFile.setConnectTimeout(ms);
			break;
		case ACCOUNT_FTP:
			if ( m_ftpClient != null )
				m_ftpClient.setConnectTimeout(ms);
			break;
		default:
			;
		}
	}
	
	/**
	 * Builds the backend handle for element's account type and keeps a duplicate of element; the
	 * return value is always true, so failures show only in mError. For Dropbox the element and
	 * agent are set only while mDropboxAgent is null, which holds on a fresh instance.
	 */
	public boolean init(UniversalElement element) {
		m_Style = element.getAccountType();
		switch(m_Style) {
			case ACCOUNT_SAMBA:
				mCurrentElement=element.duplicate();
				try {
					m_smbFile = new SmbFile(
								appendSubFolder("smb://", element.path));
					mError.setStatus(CommonError.Status.STATUS_OK);
				} catch (MalformedURLException e) {
					mError.setStatus(CommonError.Status.STATUS_OPEN_FAILURE, e.getMessage());
					e.printStackTrace();
				}
				break;
			case ACCOUNT_FTP:
				// Created once for the process; later instances reuse the static client and its
				// connection.
				if ( null == m_ftpClient )
					m_ftpClient = new FTPClient();
				mError.setStatus(CommonError.Status.STATUS_OK);
				mCurrentElement=element.duplicate();
				break;
			case ACCOUNT_DROPBOX:
				if ( mDropboxAgent == null ) {
					mCurrentElement=element.duplicate();
					mDropboxAgent = new DropboxAgent(null, 
							null, 
							element.szAccountUser, 
							element.szAccountPassword);
				}
				break;
			case ACCOUNT_LOCAL:
				m_fdFile=new File(element.path);
				mError.setStatus(CommonError.Status.STATUS_OK);
				mCurrentElement=element.duplicate();
				break;
			case ACCOUNT_DLNA:
				mCurrentElement=element.duplicate();
				m_DLNAImp=(DLNAImp)element;
				break;
			default:;
		}
		
		return true;
	}
	
	public static AccountType getStyle(String url) {
		AccountType result=AccountType.ACCOUNT_LOCAL;
		
		if (url != null && url.length()>0) {
			if ( url.indexOf("smb://") == 0 ) {
				result=AccountType.ACCOUNT_SAMBA;
			} else if ( url.indexOf("ftp://") == 0 ) {
				result=AccountType.ACCOUNT_FTP;
			} else if ( url.indexOf("dropbox://") == 0 ) {
				result=AccountType.ACCOUNT_DROPBOX;
			} else if ( url.indexOf("//") == 0 ) {
				result=AccountType.ACCOUNT_LOCAL;
			} else if ( url.indexOf("dlna://") == 0 ) {
				result=AccountType.ACCOUNT_DLNA;
			}
		}
		
		return result;
	}
	
	/**
	 * Same prefix test as getStyle but returns the matching scheme text, with "//" for local paths
	 * and for anything unmatched.
	 */
	public static String getStyleStr(String url) {
		String result="//";
		if (url != null && url.length()>0) {
			if ( url.indexOf("smb://") == 0 ) {
				result="smb://";
			} else if ( url.indexOf("ftp://") == 0 ) {
				result="ftp://";
			} else if ( url.indexOf("dropbox://") == 0 ) {
				result="dropbox://";
			} else if ( url.indexOf("//") == 0 ) {
				result="//";
			} else if ( url.indexOf("dlna://") == 0 ) {
				result="dlna://";
			}
		}
		return result;
	}
	
	/**
	 * With a null element it only returns the stored credentials. Otherwise it creates credentials
	 * when none exist and user and password are both non-empty, and replaces them when domain,
	 * user or password differ. With stored credentials and an empty user or password it returns
	 * null but leaves m_Authentication unchanged.
	 */
	public NtlmPasswordAuthentication getAuthentication( UniversalElement element ) {
		
			if (element == null)		// query
				return m_Authentication;
		if (m_Authentication == null) {
			if ( element.szAccountUser.length()>0 && element.szAccountPassword.length()>0 )
				m_Authentication = new NtlmPasswordAuthentication(element.szAccountDomain, element.szAccountUser, element.szAccountPassword); 
		} else {
			if (element.szAccountUser.length()<=0 || element.szAccountPassword.length()<=0)
				return null;
			if (!element.szAccountDomain.equals(m_Authentication.getDomain()) || !element.szAccountUser.equals(m_Authentication.getUsername() )|| !element.szAccountPassword.equals(m_Authentication.getPassword()) )
				m_Authentication = new NtlmPasswordAuthentication(element.szAccountDomain, element.szAccountUser, element.szAccountPassword);
		}
		return m_Authentication;
	}
	
	/**
	 * Domain, user and password are always overwritten, even with null; the other fields change
	 * only when non-null, which lets getDeepth re-login with credentials alone and keep the
	 * child's address, path, encoding and port.
	 */
	private void loadAccount(String domain,
		String user, 
		String password,
		String address,
		String path,
		String encode,
		String port,
		String type) {
		mCurrentElement.szAccountDomain=domain;
		mCurrentElement.szAccountUser=user;
		mCurrentElement.szAccountPassword=password;
		if ( address != null )
			mCurrentElement.szAccountAddress=address;
		if ( path != null )
			mCurrentElement.path=path;			// Some login using without path
		if ( encode != null )
			mCurrentElement.szAccountEncode=encode;
		if ( port != null )
			mCurrentElement.szAccountPort=port;
		if (type != null)
			mCurrentElement.szAccountType=type;
	}
	
	public boolean login() {
		return login(mCurrentElement);
	}
	
	/**
	 * A null element gives false without touching state. mCurrentElement is taken from element
	 * only when unset; otherwise element's fields reach it through loadAccount in the full login.
	 */
	public boolean login(UniversalElement element) {
		boolean result = false;
		if ( element==null ) {
			;
		}
		else {
			if ( mCurrentElement == null )
				mCurrentElement = element.duplicate();
			result = login(element.szAccountDomain, element.szAccountUser, element.szAccountPassword
					, element.szAccountAddress, element.path, element.szAccountEncode, element.szAccountPort,
					element.szAccountType);
		}
		return result;
	}
	
	private void setError(CommonError.Status status) {
		setError(status, "");
	}

	private void setError(CommonError.Status status, String message) {
		mError.setStatus(status, message);
	}
	
	 private String getSmbPath( UniversalElement element ) {
		String result="";
		
			if (element != null ) {
				if ( element.path != null && element.path.indexOf("smb://")==0 ) {
					result = element.path;
				} else {
					result = "smb://"+element.szAccountAddress+"/";
					if (element.path != null && element.path.length()>0 ) {
						result = appendSubFolder(result, element.path);
					}
				}
			}
		return result;
	}
	
	 /**
	  * Connects and logs in a given client with element's address, port, encoding and credentials;
	  * used for the upload client in getOutputStream. szAccountPort must hold a decimal number, as
	  * Integer.valueOf is not guarded here. An empty or null user logs in anonymously with an
	  * empty password.
	  */
	 private boolean connectFTPClient( FTPClient client, UniversalElement element ) {
		boolean result=false;
		
		if ( client == null || element == null )
			return false;
		
		try {
			int nPort = Integer.valueOf(element.szAccountPort);
			client.setDefaultPort(nPort);
			setError(CommonError.Status.STATUS_FTP_CONN_ERROR, "");
			client.connect(element.szAccountAddress,nPort);
			int reply = client.getReplyCode();
			if(!FTPReply.isPositiveCompletion(reply))
			{
				client.disconnect();
				setError(CommonError.Status.STATUS_FTP_CONN_ERROR);
				return false;
			}
			
			client.setSoTimeout(nTimeout);
			client.setControlEncoding(element.szAccountEncode);
			
			if (element.szAccountUser == null || element.szAccountUser.length() < 1)
				result=client.login("anonymous", "");
			else 
				result=client.login(element.szAccountUser, element.szAccountPassword);

		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// On failure the last reply code chooses the status: 530 and 503 become
		// STATUS_AUTH_FAILURE, anything else STATUS_ERROR_UNKNOW.
		if ( !result ) {
	        int reply = client.getReplyCode();
	        if (reply==530) {
	            client.getReplyString();
	            setError(CommonError.Status.STATUS_AUTH_FAILURE);				// 530 Sorry, the maximum number of clients (50) from your host are already connected.
	        } else if ( reply==503) { 											// 503 Login with USER first
	        	setError(CommonError.Status.STATUS_AUTH_FAILURE);			
	        } else {
	        	setError(CommonError.Status.STATUS_ERROR_UNKNOW);
	        }
	
		}
		
		return result;
	}
	
	 private void disconnectFtpClient(FTPClient client) {

		if ( client != null )
			try {
				client.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	 public boolean login(String domain,
			 String username, 
			 String password,
			 String host,
			 String path,
			 String encode,
			 String port,
			 String type) {
		boolean result=false;
		loadAccount(domain, username, password, host, path, encode,	port, type);
		AccountType style=getStyle(type);
		if ( m_Style != style )
			m_Style=style;
		switch(style) {
			case ACCOUNT_SAMBA:				
				// Empty domain, user and password select a connection with null credentials; the
				// three strings must be non-null since their lengths are read.
				if (domain.length()<1 && username.length()<1 && password.length()<1)
					m_Authentication=null;
				else 			
					m_Authentication = new NtlmPasswordAuthentication(domain, username, password);
				// Only rebuilds when init managed to make an SmbFile; getSmbPath reads
				// mCurrentElement, which loadAccount has just updated.
				if ( m_smbFile != null ) {
					try {
						m_smbFile= new SmbFile(getSmbPath(mCurrentElement), m_Authentication);
						setError(CommonError.Status.STATUS_OK, null);
						result = true;
					} catch (MalformedURLException e) {
						setError(CommonError.Status.STATUS_AUTH_FAILURE, e.getMessage() );
						e.printStackTrace();
					}
				}
				break;
			case ACCOUNT_FTP:
				if ( m_ftpClient !=null ) {
		        try {
		            String szPort = mCurrentElement.szAccountPort;
		            // An empty port becomes "0" so Integer.valueOf does not throw; that text is
		            // also what is cached and compared for reuse.
		            if ( szPort==null || szPort.length()<1 )
		            	szPort = "0";
		            
		            boolean bConnected=false;
		            if ( m_ftpClient != null && m_ftpClient.isConnected() ) {
		            	// The connection is reused only when host, port, user and password match the
		            	// last successful connect. Otherwise a fresh connect is made on the shared
		            	// client.
		            	if ( mFtpConnectHost.equalsIgnoreCase(host) && mFtpConnectPort.equals(szPort)
		            			&& mFtpConnectUser.equals(username) && mFtpConnectPassword.equals(password)) {
		            		bConnected=true;
		            		result = true;
		            	}
		            }
		            
		            if (!bConnected) {
			            int nPort = Integer.valueOf(szPort);
			            m_ftpClient.setDefaultPort(nPort);
			            setError(CommonError.Status.STATUS_FTP_CONN_ERROR, "");
						// Connect makes the control streams in the encoding set then. Like a new
						// client, the shared one connects in the default encoding, since paths are
						// sent through UTF8toISO; the account's encoding, set below, reads listings.
						m_ftpClient.setControlEncoding(FTP.DEFAULT_CONTROL_ENCODING);
						m_ftpClient.connect(host,nPort);
						// The cache is written as soon as connect returns, before the reply and
						// login are checked; the disconnect on either failure clears isConnected,
						// so these values cannot lead to reuse afterwards.
						mFtpConnectHost = host;
						mFtpConnectPort = szPort;
						mFtpConnectUser = username;
						mFtpConnectPassword = password;
						setError(CommonError.Status.STATUS_OK, "");
						
						int reply = m_ftpClient.getReplyCode();
						if(!FTPReply.isPositiveCompletion(reply))
						{
							m_ftpClient.disconnect();
							setError(CommonError.Status.STATUS_FTP_CONN_ERROR);
							break;
						}
						
						m_ftpClient.setSoTimeout(nTimeout);
						m_ftpClient.setControlEncoding(mCurrentElement.szAccountEncode);
						
						// Tests the username parameter but logs in with mCurrentElement's fields;
						// loadAccount has just copied the parameters there, so both hold the same
						// user.
						if ( username.length() == 0 )
							result=m_ftpClient.login("anonymous", "");
						else 
							result=m_ftpClient.login(mCurrentElement.szAccountUser, mCurrentElement.szAccountPassword);
	
						if ( !result ) {
							reply =m_ftpClient.getReplyCode();
					        if (reply==530) {
					            m_ftpClient.getReplyString();
								setError(CommonError.Status.STATUS_AUTH_FAILURE);				// 530 Sorry, the maximum number of clients (50) from your host are already connected.
					        } else if ( reply==503) { 											// 503 Login with USER first
					        	setError(CommonError.Status.STATUS_AUTH_FAILURE);	
					        } else {
					        	setError(CommonError.Status.STATUS_ERROR_UNKNOW);
					        }
							// A refused login drops the connection, so the next login connects
							// again instead of reusing one that is not logged in.
							m_ftpClient.disconnect();
						}
		            }
		        } catch (SocketException ex) {
		        	setError(CommonError.Status.STATUS_SOCKET_EXCEPTION, ex.getMessage());
		            ex.printStackTrace();
		        } catch (UnknownHostException ex) {
		        	setError(CommonError.Status.STATUS_UNKNOWN_HOST, ex.getMessage());
		            ex.printStackTrace();
	        	} catch (IOException ex) {
	        		// Status is STATUS_FTP_CONN_ERROR before connect and STATUS_OK right after it,
	        		// so an IOException from connect keeps the connect error while one from a
	        		// later step becomes STATUS_IO_EXCEPTION.
	        		if ( mError.getStatus() == CommonError.Status.STATUS_OK )
	        			setError(CommonError.Status.STATUS_IO_EXCEPTION, ex.getMessage());
		            ex.printStackTrace();
	        	}
	        }
				
				break;
				
			case ACCOUNT_DROPBOX:
				// The agent is made once with the login's user and password; result is true
				// without contacting the service.
				if (mDropboxAgent == null ) {
					mDropboxAgent = new DropboxAgent(null, 
							null, 
							username, 
							password);
				}
				result = true;
				break;
			case ACCOUNT_LOCAL:
				result = true;
				break;
				default:;
		}
		
		return result;
	}
	
	public void logout() {
		switch(m_Style) {
		case ACCOUNT_FTP:
			if ( m_ftpClient != null ) {
			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Asks the backend whether the path exists. DLNA and other styles give false; an SMB error
	 * sets STATUS_ERROR_UNKNOW and gives false.
	 */
	public boolean exist(){
		boolean result=false;
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if (m_smbFile != null ) {
				try {
					result = m_smbFile.exists();
				} catch (SmbException e) {
					mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
				}
			}
			break;
		case ACCOUNT_FTP:
			// isftpFileExist is true for any non-empty listing, so it also covers a folder with
			// entries; isFtpDirExist then catches an empty folder.
			result=isftpFileExist(mCurrentElement.path);
			if(!result)
				result=isFtpDirExist(mCurrentElement.path);
			break;
        case ACCOUNT_DROPBOX:
                if ( mDropboxAgent != null )
                    result = mDropboxAgent.checkEntryExist(mCurrentElement.path);
                break;
		case ACCOUNT_LOCAL:
			if (m_fdFile != null ) {
				result = m_fdFile.exists();
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Opens the path for reading and returns null on failure, with the reason in mError. An FTP
	 * stream comes from the shared client and occupies it until closeInputStream runs
	 * completePendingCommand, so the stream must be closed that way before the client is used
	 * again. Dropbox and DLNA give null.
	 */
	public InputStream getInputStream(){
		InputStream result=null;
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					result = m_smbFile.getInputStream();
				} catch (IOException e) {
					mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
					String errorMsg = e.getMessage();
					// Only these exact message texts mark a read-only or denied share; any other
					// failure becomes STATUS_ERROR_UNKNOW, replacing the IO status just set.
					if (errorMsg.equals("0xC00000A2") || errorMsg.equals("Access is denied.")) {
						mError.setStatus(CommonError.Status.STATUS_RDONLY_COPY);
					} else {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
					}
					e.printStackTrace();
				}
			}
			break;
		case ACCOUNT_FTP:
			if ( m_ftpClient != null ) {
				try {
					int nReply;
					// Paths go to the server through UTF8toISO so their bytes pass the ISO-8859-1
					// control encoding unchanged.
					String szPath = UTF8toISO(mCurrentElement.path);
					result = m_ftpClient.retrieveFileStream(szPath);
					nReply = m_ftpClient.getReplyCode();
					if (result == null ) {
						// A null stream with reply 550, the FTP refusal for an unavailable or
						// forbidden file, is reported as STATUS_RDONLY_COPY.
						if (nReply == 550) {
							mError.setStatus(CommonError.Status.STATUS_RDONLY_COPY);
						} else {
							mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
						}
					}
					
				} catch (IOException e) {
					mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
					e.printStackTrace();
                    		
				}
			}
			
			break;
		case ACCOUNT_LOCAL:
			if (m_fdFile != null ) {
				try {
					result = new FileInputStream(m_fdFile);
				} catch (FileNotFoundException e) {
					mError.setStatus(CommonError.Status.STATUS_FILE_NOT_FOUND, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Closes a stream from getOutputStream. For an FTP upload the data stream is closed first and
	 * completePendingCommand then reads the server's final reply before the upload client is
	 * disconnected, since that reply only arrives once the data side is closed. A null stream does
	 * nothing.
	 */
	public void closeOutputStream( OutputStream os ) {
		if ( os != null ) {
			try {
				os.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			if ( mFtpClientOutputStream != null ) {
				try {
					mFtpClientOutputStream.completePendingCommand();
					mFtpClientOutputStream.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mFtpClientOutputStream = null;
			}
		}
	}
	
	/**
	 * Opens the path for writing and returns null on failure. FTP connects a new client on every
	 * call and keeps it in mFtpClientOutputStream, so each stream must go back through
	 * closeOutputStream. A local FileOutputStream truncates an existing file. Dropbox and DLNA
	 * give null.
	 */
	public OutputStream getOutputStream(){
		OutputStream result=null;
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					result = m_smbFile.getOutputStream();
				} catch (IOException e) {
					mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
					String errorMsg = e.getMessage();
					// A case-insensitive match on three message texts marks the target read-only;
					// other failures keep STATUS_IO_EXCEPTION.
					if ( errorMsg.equalsIgnoreCase("0xC00000A2") || 
							errorMsg.equalsIgnoreCase("access is denied.") ||
							errorMsg.equalsIgnoreCase("the system cannot find the path specified.") ) {
						mError.setStatus(CommonError.Status.STATUS_RDONLY_COPY);
					} 
					e.printStackTrace();
				}
			}
			break;
		case ACCOUNT_FTP:	
			mFtpClientOutputStream = new FTPClient();
			if ( connectFTPClient(mFtpClientOutputStream, mCurrentElement) ) {
				String szPath = UTF8toISO(mCurrentElement.path);

				try {
					// Binary type so the server stores the bytes without line-ending conversion.
					mFtpClientOutputStream.setFileType(FTP.BINARY_FILE_TYPE);
					result = mFtpClientOutputStream.storeFileStream(szPath);
				} catch (IOException e) {
					e.printStackTrace();
					mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
				}
				if (result==null) {
					if (m_ftpClient.getReplyCode()==550) {
						mError.setStatus(CommonError.Status.STATUS_RDONLY_COPY);
					} else {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, m_ftpClient.getReplyString());
					}
				}
			}
			break;
		
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				try {
					result = new FileOutputStream(m_fdFile);
				} catch (FileNotFoundException e) {
					mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Creates the folder and reports only through mError, with STATUS_FOLDER_EXIST when it is
	 * already there. On success the SMB and local branches leave whatever status was set before,
	 * while FTP sets STATUS_OK. Dropbox asks the agent and DLNA does nothing.
	 */
	public void mkdirs(){
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					if ( m_smbFile.exists() ) {
						mError.setStatus(CommonError.Status.STATUS_FOLDER_EXIST);
						// break leaves the switch, so nothing is created for an existing folder.
						break;
					}
				} catch (SmbException e1) {
					e1.printStackTrace();
					mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e1.getMessage());
				}
				try {
					m_smbFile.mkdirs();
				} catch (SmbException e) {
					mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
					e.printStackTrace();
				}
				try {
					// Existence is checked again after mkdirs, so a folder still missing is an
					// error even when mkdirs threw nothing; canWrite false then narrows it to
					// STATUS_RDONLY_COPY.
					if ( !m_smbFile.exists() ) {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
						try {
							if ( !m_smbFile.canWrite() ) {
								mError.setStatus(CommonError.Status.STATUS_RDONLY_COPY);
							}
						} catch (SmbException e) {
							e.printStackTrace();
							mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
						}
					}
				} catch (SmbException e) {
					e.printStackTrace();
					mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
				}
			}
			break;
		case ACCOUNT_FTP:
			if ( m_ftpClient!= null )  {
				try {
					if ( !m_ftpClient.makeDirectory(UTF8toISO(mCurrentElement.path))  )  {
						String errorMsg = m_ftpClient.getReplyString().toLowerCase();
						mError.setStatus(CommonError.Status.STATUS_CREATE_FOLDER_FAILURE, errorMsg);
						if ( m_ftpClient.getReplyCode()==550) {
							// Within a 550 reply the lower-cased text picks the status: containing
							// "create directory operation failed" means the folder is taken to
							// exist already, any other text means no permission.
							if (errorMsg.contains("create directory operation failed")) {
								mError.setStatus(CommonError.Status.STATUS_FOLDER_EXIST);
							} else {
								mError.setStatus(CommonError.Status.STATUS_RDONLY_COPY);
							}
						} else {
							mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
						}
					}
					else 
						mError.setStatus(CommonError.Status.STATUS_OK);
				} catch (FTPConnectionClosedException e) {
					mError.setStatus(CommonError.Status.STATUS_FTP_SERVICE_NOT_AVAILABLE, e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
            case ACCOUNT_DROPBOX:
                if ( mDropboxAgent != null ) 
                    mDropboxAgent.createFolder(mCurrentElement.path);
                break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				if ( m_fdFile.exists() ) {
					mError.setStatus(CommonError.Status.STATUS_FOLDER_EXIST);
					break;
				}
				// A false mkdirs is reported as access denied; the next branch only runs when
				// mkdirs said true yet the folder is absent, and both of its outcomes give the
				// same status.
				if (!m_fdFile.mkdirs())
					mError.setStatus(CommonError.Status.STATUS_ACCESS_DEINED);
				else if (!m_fdFile.exists()){
					if (!m_fdFile.canWrite())
						mError.setStatus(CommonError.Status.STATUS_ACCESS_DEINED); 
					else 
						mError.setStatus(CommonError.Status.STATUS_ACCESS_DEINED); 
				}
			}
			break;
		}
	}
	
	/**
	 * FTP-only variant that creates pathname and returns whether MKD succeeded, mapping failures
	 * the same way as mkdirs(); for other account types it returns false and does nothing.
	 */
	public boolean mkdirs(String pathname) {
		boolean result = false;
		switch(m_Style){
		case ACCOUNT_FTP:
			if ( m_ftpClient!= null )  {
				try {
					if ( !m_ftpClient.makeDirectory(UTF8toISO(pathname))  )  {
						String errorMsg = m_ftpClient.getReplyString().toLowerCase();
						mError.setStatus(CommonError.Status.STATUS_CREATE_FOLDER_FAILURE, errorMsg);
						if ( m_ftpClient.getReplyCode()==550) {
							if (errorMsg.contains("create directory operation failed")) {
								mError.setStatus(CommonError.Status.STATUS_FOLDER_EXIST);
							} else {
								mError.setStatus(CommonError.Status.STATUS_RDONLY_COPY);
							}
						} else {
							mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
						}
					}
					else {
						mError.setStatus(CommonError.Status.STATUS_OK);
						result = true;
					}
				} catch (FTPConnectionClosedException e) {
					mError.setStatus(CommonError.Status.STATUS_FTP_SERVICE_NOT_AVAILABLE, e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		}
		return result;
	}
	
	public boolean move(CommonFile source, CommonFile dest){
		return CommonMove(source, dest);
	}
	
	/**
	 * Entry point for copies: stores breaker so byte counts go to its mCopyCnt, clears the status
	 * and starts CommonCopy at level 0. CopyStyleFake makes a dry pass that counts files and
	 * checks depth; CopyStyleForce allows copying into folders that already exist.
	 */
	public long copyFile( CommonFile source, CommonFile dest, 
			int copyStyle, 
			OperationBreaker breaker,
			Handler msgProgressHandler,
			int msgUpdateProgress,
			int msgFinished,
			int msgFailure) {
		
		mBreaker = breaker;
		mError.setStatus(CommonError.Status.STATUS_OK);
		return CommonCopy( source, dest, 0, copyStyle, 
				breaker, msgProgressHandler, msgUpdateProgress, msgFinished, msgFailure );
	}
	
	/**
	 * Returns -1 until copyFile has stored a breaker, then the bytes counted so far in its
	 * mCopyCnt.
	 */
	public long getCopyProgress() {
		long result=-1;
		if (mBreaker != null) {
			 result = mBreaker.mCopyCnt;
		}
		return result;
	}
	
	public String getCopyProgressPath() {
		String result="";
		return result;
	}
	
	
	/**
	 * FTP avoids a server query when the element is typed TYPE_FOLDER, as listFiles sets for
	 * children, or the path has one character such as "/"; otherwise isFtpDirExist lists the
	 * server. An SMB error gives false with the status set.
	 */
	public boolean isDirectory(){
		boolean result=false;
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					result = m_smbFile.isDirectory();
				} catch (SmbException e) {
					mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		case ACCOUNT_FTP:
			if ( m_ftpClient != null ) {
				if(mCurrentElement.type==ElementType.TYPE_FOLDER)
					result=true;
				else if( mCurrentElement.path.length()==1 )
					result=true;
				else
					result=isFtpDirExist(mCurrentElement.path);
			}
			break;
	case ACCOUNT_DROPBOX:
		if ( mDropboxAgent != null )
			result = mDropboxAgent.isDirectory(mCurrentElement.path);
		break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				result = m_fdFile.isDirectory();
			}
			break;
		}
		
		return result;
	}
	
	public boolean CommonDelete(int nRecursiveLevel, 
			OperationBreaker breaker,
			Handler msgProgressHandler,
			int msgUpdateProgress,
			ElementInfo deletedInfo) {
		return CommonDelete(null, 
				nRecursiveLevel,
				breaker,
				msgProgressHandler,
				msgUpdateProgress,
				deletedInfo);
	}
	
	/**
	 * FTP and Dropbox report true whenever the client or agent exists, without asking the server;
	 * SMB and local ask the file system, and an SMB error gives false.
	 */
	public boolean canWrite() {
		boolean result=false;
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					result = m_smbFile.canWrite();
				} catch (SmbException e) {
					e.printStackTrace();
				}
			}
			break;
                    case ACCOUNT_DROPBOX:
                        if ( mDropboxAgent != null )
                            result = true;
                        break;
		case ACCOUNT_FTP:
			if ( m_ftpClient != null ) {
				result = true;
			}
			break;
		
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				result = m_fdFile.canWrite();
			}
			break;
		}
		return result;
	}
	
	/**
	 * Deletes fd, which is this instance unless path is given. A folder is first removed in one
	 * call with deleteFolder; only when that fails are its entries deleted one by one, folders
	 * recursing at the next level, and the folder itself is removed last. Progress goes to
	 * deletedInfo, breaker.mPath and the Handler. breaker must be non-null unless a whole folder
	 * goes at once.
	 */
	private boolean CommonDelete(String path, 
			int nRecursiveLevel, 
			OperationBreaker breaker,
			Handler msgProgressHandler,
			int msgUpdateProgress,
			ElementInfo deletedInfo) {
		boolean bReturn=false;
		CommonFile fd=this;
		
		// Level 10 or more stops here with STATUS_RECURSIVE_OVER naming path and the limit.
		if (nRecursiveLevel>=m_nMaximumRecursiveLevel) {
			mError.setStatus(CommonError.Status.STATUS_RECURSIVE_OVER, path, String.valueOf(m_nMaximumRecursiveLevel));
			return bReturn;
		}
		
		if ( path != null && path.length()>0 ) {
			UniversalElement temp = mCurrentElement.duplicate();
			temp.path = path;
			fd = new CommonFile(temp);
		}
			
		// jcifs deletes a folder together with its contents in one call, so SMB folders usually go
		// here at once without per-file progress; FTP RMD and File.delete only remove empty
		// folders, which sends non-empty ones to the entry loop.
		if ( fd.isDirectory() ) {
			bReturn = fd.deleteFolder();
			if ( !bReturn ) {
				// listFiles returns null both for a failed listing and for an empty folder, so
				// this branch tries deleting the folder itself after checking write access and
				// counts it in lFolderCount.
				CommonFile[] list = listFiles(breaker);
				if ( list == null ) {
					bReturn = false;
					
					if (!fd.canWrite()) {
						mError.setStatus(CommonError.Status.STATUS_ACCESS_DEINED);
						return bReturn;
					}
					
					breaker.mPath=fd.getPath();
					bReturn = fd.delete(fd.getPath());
					if ( !bReturn ) {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
					} else {
						if ( deletedInfo != null ) {
							deletedInfo.lFolderCount++;
							deletedInfo.countingPath=fd.getPath();
						}
						notifyPorgressUpdate(msgProgressHandler, msgUpdateProgress);
					}
					return bReturn;
				}
				if ( list.length<1 ) {

				}
				// Stops at the first entry that fails, copying its status, or when the breaker is
				// interrupted; the folder's own delete below still runs and fails if entries
				// remain.
				for(int i=0; i<list.length&&(!breaker.mInterrupt); i++) {
					if ( list[i].isDirectory() ) {
						UniversalElement temp = fd.mCurrentElement.duplicate(list[i].getPath());			
						CommonFile fdSubFolder = new CommonFile(temp);
						if (!fdSubFolder.CommonDelete(nRecursiveLevel+1, breaker, msgProgressHandler, msgUpdateProgress, deletedInfo) ) {
							mError.setStatus(fdSubFolder.getError());
							break;
						}

					} else if ( list[i].isFile() ) {
						UniversalElement temp = fd.mCurrentElement.duplicate(list[i].getPath());			
						CommonFile sourceFile = new CommonFile(temp);
						breaker.mPath = sourceFile.getPath();
						if( !sourceFile.delete(null) ) {
							mError.setStatus(sourceFile.getError());
							break;
						} else {
							if ( deletedInfo != null ) {
								deletedInfo.lFileCount++;
								deletedInfo.countingPath=temp.path;
							}
							notifyPorgressUpdate(msgProgressHandler, msgUpdateProgress);
						}
					} else if ( !list[i].isFile() ) {
						// Not file, not folder
						UniversalElement temp = fd.mCurrentElement.duplicate(list[i].getPath());
						CommonFile sourceFile = new CommonFile(temp);
						if( !sourceFile.delete(null) ) {
							mError.setStatus(sourceFile.getError());
							break;
						}
						else {
							if ( deletedInfo != null ) {
								deletedInfo.lFileCount++;
								deletedInfo.countingPath=temp.path;
							}
							notifyPorgressUpdate(msgProgressHandler, msgUpdateProgress);
						}
						
					}

				}
				bReturn = fd.delete(null);
				if ( bReturn ) {
					if ( deletedInfo != null ) {
						deletedInfo.lFileCount++;
						deletedInfo.countingPath=fd.getPath();
					}
				}
				notifyPorgressUpdate(msgProgressHandler, msgUpdateProgress);
			}
		} else if ( fd.isFile() ) {
			breaker.mPath = fd.getPath();
			bReturn = fd.delete(null);
			if ( !bReturn ) {
				mError.setStatus(fd.getError());
			} else {
				if ( deletedInfo != null ) {
					deletedInfo.lFileCount++;
					deletedInfo.countingPath=fd.getPath();
				}
				notifyPorgressUpdate(msgProgressHandler, msgUpdateProgress);
			}
		} else {
			// Not folder, not file
			bReturn = fd.delete(null);
			if ( !bReturn ) {
				mError.setStatus(fd.getError());
			} else {
				if ( deletedInfo != null ) {
					deletedInfo.lFileCount++;
					deletedInfo.countingPath=fd.getPath();
				}
				notifyPorgressUpdate(msgProgressHandler, msgUpdateProgress);
			}
		}
		
		return bReturn;
	}
	
	/**
	 * Returns the deepest folder level below this one, counting this folder as 1: a folder A
	 * holding B holding C, with nothing deeper, gives 3. Files add no levels, and a listing error
	 * ends that branch quietly.
	 */
	public long getDeepth(int max, OperationBreaker breaker) {
		return getDeepth(this, 1, max, breaker);
	}
	
	private long getDeepth(CommonFile source, int max, OperationBreaker breaker) {
		return getDeepth(source, 1, max, breaker);
	}
	
	/**
	 * Recursion for getDeepth: result starts at level and takes the largest value returned by any
	 * child folder; max is passed along unchanged.
	 */
	private long getDeepth(CommonFile source, int level, int max, OperationBreaker breaker) {
		long result=level;
		switch (source.m_Style) {
		case ACCOUNT_SAMBA:
			try {
				SmbFile[] smbList=source.m_smbFile.listFiles();
				if ( breaker.mInterrupt )
					break;
				if ( smbList == null || smbList.length == 0 ) 
					break;
				for( int i=0; i<smbList.length; i++ )  {
					breaker.mPath = smbList[i].getPath();
					if ( smbList[i].isDirectory() ) {
						// getAuthentication(null) returns the credentials of the instance running
						// the walk, which are then applied to the child so deeper SMB listings use
						// the same account.
						NtlmPasswordAuthentication account=getAuthentication(null);
						UniversalElement temp = source.mCurrentElement.duplicate(smbList[i].getPath());			
						CommonFile tempSource = new CommonFile(temp);

						if ( account != null )
							tempSource.login(account.getDomain(), account.getUsername(), account.getPassword(),
									null,null,null,	null,
									source.mCurrentElement.szAccountType);
						
						long tryResult = getDeepth(tempSource, level+1, max, breaker);
						if ( tryResult > result ) 
							result = tryResult;
					}
				}
			} catch (SmbException e) {
				e.printStackTrace();
			}
			break;
		case ACCOUNT_FTP:
			try {
				// The trailing slash makes the server list the folder's entries rather than the
				// folder entry itself.
				String sztmpURL = UTF8toISO(source.mCurrentElement.path+"/");
				FTPFile[] ftpFiles = m_ftpClient.listFiles(sztmpURL);
				if ( ftpFiles == null || ftpFiles.length==0 )
					break;
				for( int i=0; i<ftpFiles.length && !breaker.mInterrupt; i++ )  {
					String newPath = appendSubFolder(source.mCurrentElement.path, ftpFiles[i].getName());
					breaker.mPath = newPath;
					if ( ftpFiles[i].isDirectory() ) {
						UniversalElement temp = mCurrentElement.duplicate(newPath);
						CommonFile tempSource = new CommonFile(temp);
						long tryResult = getDeepth(tempSource, level+1, max, breaker);
						if ( tryResult > result ) 
							result = tryResult;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case ACCOUNT_LOCAL:
			File list[] = source.m_fdFile.listFiles();
			if (list == null)
				break;
			if ( list.length == 0 )
				break;
			
			for(int i=0; i<list.length&&(!breaker.mInterrupt); i++) {
				breaker.mPath = list[i].getPath();
				if ( list[i].isDirectory() ) {
					UniversalElement temp = source.mCurrentElement.duplicate(list[i].getPath());			
					CommonFile tempSource = new CommonFile(temp);
					long tryResult = getDeepth(tempSource, level+1, max, breaker);
					if ( tryResult > result ) 
						result = tryResult;
				}
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Wraps each child entry in its own CommonFile, which logs in through the constructor. The
	 * result is null both when listing fails and when the folder is empty, never an empty array;
	 * if breaker.mInterrupt is set mid-loop the remaining slots stay null. breaker must be
	 * non-null for SMB, FTP and local folders with entries.
	 */
	private CommonFile[] listFiles(OperationBreaker breaker) {
		CommonFile[] result=null;
		UniversalElement temp;
		switch(m_Style) {
		case ACCOUNT_SAMBA:
			SmbFile[] smbList=null;
			try {
				smbList = m_smbFile.listFiles();
			} catch (SmbException e) {
				e.printStackTrace();
			}
			if ( smbList != null && smbList.length>0 ) {
				result = new CommonFile[smbList.length];
				for( int i=0; i<smbList.length && !breaker.mInterrupt; i++ ) {
					temp = mCurrentElement.duplicate(smbList[i].getPath());
					result[i]=new CommonFile(temp);
				}
			}
			break;
		case ACCOUNT_FTP:
			 FTPFile[] ftpFiles=null;
			 String sztmpURL = UTF8toISO(mCurrentElement.path+"/");
			 try {
				ftpFiles = m_ftpClient.listFiles(sztmpURL);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if ( ftpFiles != null && ftpFiles.length > 0 ) {
				result = new CommonFile[ftpFiles.length];
				for( int i=0; i<ftpFiles.length && !breaker.mInterrupt; i++ ) {
					// Each FTP child gets its type from the listing, so its isDirectory and isFile
					// answer without another server query.
					String szNextPath = appendSubFolder(getPath(), ftpFiles[i].getName());
					temp = mCurrentElement.duplicate(szNextPath);
					
					if ( ftpFiles[i].isDirectory() ) 
						temp.type=ElementType.TYPE_FOLDER;
					else if ( ftpFiles[i].isFile() ) 
						temp.type=ElementType.TYPE_FILE;
					else 
						temp.type=ElementType.TYPE_UNKNOW;
					
					result[i]=new CommonFile(temp);
				}
			}
			break;
		case ACCOUNT_DROPBOX:
			if (mDropboxAgent != null) {
				// enumlate fills the agent's cache for the path and getElement(i) reads entry i
				// from it, so the two calls must stay in this order.
				int nNum = mDropboxAgent.enumlate(
						mCurrentElement.path);
				if (nNum > 0) {
					result = new CommonFile[nNum];
					for (int i=0; i<nNum; i++) {
						temp = mDropboxAgent.getElement(i);
						result[i]=new CommonFile(temp);
					}
				}
			}
			break;
		case ACCOUNT_LOCAL:
			if (m_fdFile != null) {
				File fdFiles[] = m_fdFile.listFiles();
				if (fdFiles != null && fdFiles.length>0) {
					result = new CommonFile[fdFiles.length];
					for(int i=0; i<fdFiles.length&&!breaker.mInterrupt; i++) {
						temp = mCurrentElement.duplicate();
						temp.path=fdFiles[i].getPath();
						temp.name=fdFiles[i].getName();
						result[i]=new CommonFile(temp);
					}
				}
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Posts an empty Message whose what is msgUpdateProgress; a null handler or a code of 0 turns
	 * progress off.
	 */
	private void notifyPorgressUpdate(Handler msgProgressHandler, int msgUpdateProgress) {
		if ( msgProgressHandler != null && msgUpdateProgress!=0)  {
			Message message=new Message();
			message.what = msgUpdateProgress;
	        msgProgressHandler.sendMessage(message);	
		}
	}
	
	/**
	 * FTP moves always return false. A local move renames into the target folder under the
	 * source's own name, only when the target name is free. An SMB rename uses each side's
	 * credentials and returns true once it is done.
	 */
	private boolean CommonMove(CommonFile from, CommonFile to){
		boolean result = false;
		if (from.mCurrentElement.szAccountType.equalsIgnoreCase("ftp://"))
			return false;
			if (from.mCurrentElement.szAccountType.equalsIgnoreCase("//")) {
				File fdFrom = new File(from.getPath());
				File fdDestParent = new File(to.getPath());
				// For local moves, to is the target folder: moving "/sd/a.txt" to "/sd/dir"
				// renames it to "/sd/dir/a.txt", provided the source and the folder exist and that
				// name is free.
				String szDestPath = appendSubFolder(to.getPath(), from.getName());
				File newFile = new File(szDestPath);
				if ( fdFrom != null && fdFrom.exists() &&
						fdDestParent != null && fdDestParent.exists() &&
						newFile != null && !newFile.exists() )
					result = fdFrom.renameTo(newFile);
			} else if (from.mCurrentElement.szAccountType.equalsIgnoreCase("smb://")) {
				SmbFile fdFrom;
				SmbFile fdTo;
				try {
					fdFrom = new SmbFile(from.getPath(), from.m_Authentication);
					// For SMB, to names the full destination rather than its folder, and that
					// destination must not exist yet.
					fdTo = new SmbFile(to.getPath(), to.m_Authentication);	
					if ( fdFrom != null && fdFrom.exists() &&
						fdTo != null && !fdTo.exists() ) {
						fdFrom.renameTo(fdTo);
						result = true;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (SmbException e) {
					e.printStackTrace();
				}
			} else if (from.mCurrentElement.szAccountType.equalsIgnoreCase("dropbox://")) {
                       // Uses this instance's agent to check both paths and move; the destination
                       // must not exist.
                       if (mDropboxAgent!=null) {
                              boolean bExistFrom=mDropboxAgent.checkEntryExist(from.getPath());
                              boolean bExistTo=mDropboxAgent.checkEntryExist(to.getPath());
                              if (bExistFrom && !bExistTo) 
                        			result = mDropboxAgent.move(from.getPath(), to.getPath());
                           }
                    }
	
		return result;

	}

	// copyStyle 1 copies into an existing folder, 2 only checks depth and counts files
	private long CommonCopy(CommonFile from, CommonFile to, int nRecursiveLevel, int copyStyle, 
			OperationBreaker breaker, 
			Handler msgProgressHandler,
			int msgUpdateProgress,
			int msgFinished,
			int msgFailure) {
		long result=0;
		UniversalElement temp;
		
		// At the depth limit a forced copy skips the branch silently with STATUS_OK and 0, while
		// the other styles report STATUS_RECURSIVE_OVER.
		if ( nRecursiveLevel >= m_nMaximumRecursiveLevel) {
			if ( copyStyle == UniversalElement.CopyStyleForce ) {
				mError.setStatus(CommonError.Status.STATUS_OK);
			} else {
				mError.setStatus(CommonError.Status.STATUS_RECURSIVE_OVER, from.getName(), String.valueOf(m_nMaximumRecursiveLevel));
				result=0;
			}
			return result;
		}
		
		notifyPorgressUpdate(msgProgressHandler, msgUpdateProgress);
		if ( from.isDirectory() ) {
			if (!to.exist()) {
				// The dry pass handles a folder missing at the destination without descending: it
				// measures the depth with getDeepth and returns -1 when that reaches the limit,
				// otherwise 1. Example: a source tree 10 levels deep gives -1 and
				// STATUS_RECURSIVE_OVER.
				if (copyStyle==UniversalElement.CopyStyleFake) { 
					if ( getDeepth(from, m_nMaximumRecursiveLevel, breaker) >= m_nMaximumRecursiveLevel ) {
						mError.setStatus(CommonError.Status.STATUS_RECURSIVE_OVER, from.getName(), String.valueOf(m_nMaximumRecursiveLevel));
						return -1;
					} else
						return 1;
				}
				else
					to.mkdirs();
				// The destination's mkdirs status becomes this copy's status; a read-only target
				// stops the copy as STATUS_ACCESS_DEINED.
				mError.setStatus(to.getError());
				if (mError.getStatus() == CommonError.Status.STATUS_RDONLY_COPY) {
					mError.setStatus(CommonError.Status.STATUS_ACCESS_DEINED);
					return -1;
				}
			} else {
				// An existing destination folder is accepted only with CopyStyleForce; other
				// styles stop with STATUS_FOLDER_EXIST.
				if (copyStyle != UniversalElement.CopyStyleForce) {
					mError.setStatus(CommonError.Status.STATUS_FOLDER_EXIST);
					return -1;
				}
			}
			// listFiles gives null for a failed listing and for an empty folder alike; either way
			// the copy returns -1 with STATUS_ACCESS_DEINED.
			CommonFile []list = from.listFiles(breaker);
			if ( list == null ) {
				mError.setStatus(CommonError.Status.STATUS_ACCESS_DEINED);
				return -1;
			}
			int nFileNum=list.length;
			if ( nFileNum < 1 && 
					copyStyle==UniversalElement.CopyStyleForce && to.exist() ) {
				to.mkdirs();
				mError.setStatus(to.getError());
				if ( mError.getStatus() == CommonError.Status.STATUS_RDONLY_COPY )
					mError.setStatus(CommonError.Status.STATUS_ACCESS_DEINED);
				else if (mError.getStatus() == CommonError.Status.STATUS_FOLDER_EXIST)
					mError.setStatus(CommonError.Status.STATUS_OK);
				return 1;
			}
			
			// Each entry is copied at the next level: folders go to to's path plus the entry name,
			// recursing into a new or, with CopyStyleForce, an existing destination folder, and
			// files go to a target of the same name. An existing destination folder without force
			// records STATUS_DEST_EXIST and sets result to -1, and the loop carries on with later
			// entries.
			for (int i=0; i<nFileNum && !breaker.mInterrupt; i++) {
				long tempResult;
				if ( list[i].isDirectory() ) {
					String newFolder = appendSubFolder(to.getPath(), list[i].getName());						
					temp = to.mCurrentElement.duplicate(newFolder);

					CommonFile fdTempDest = new CommonFile(temp);
					if (!fdTempDest.exist()) {
						temp = from.mCurrentElement.duplicate(list[i].getPath());
						temp.type = ElementType.TYPE_FOLDER;
						CommonFile fdTempSource = new CommonFile(temp); 
						tempResult = CommonCopy(fdTempSource, fdTempDest, nRecursiveLevel+1, copyStyle, 
								breaker, 
								msgProgressHandler, 
								msgUpdateProgress, 
								msgFinished,
								msgFailure);
						// In the dry pass the first child result of 0 or less is returned at once,
						// so a single over-deep or failed branch fails the whole check.
						if (tempResult<=0 && copyStyle==UniversalElement.CopyStyleFake)
							return tempResult;
						result += tempResult;
					} else if (copyStyle == UniversalElement.CopyStyleForce) {
						temp = from.mCurrentElement.duplicate(list[i].getPath());			
						CommonFile fdTempSource = new CommonFile(temp); 
						tempResult = CommonCopy(fdTempSource, fdTempDest, nRecursiveLevel+1, copyStyle, 
								breaker, 
								msgProgressHandler, 
								msgUpdateProgress, 
								msgFinished,
								msgFailure);
						if (tempResult<=0 && copyStyle==UniversalElement.CopyStyleFake)
							return tempResult;
						result += tempResult;
					} else {
						mError.setStatus(CommonError.Status.STATUS_DEST_EXIST);						
						result=-1;
					}
				} else if ( list[i].isFile() ) {
					// The source child keeps the type from the listing, which for FTP spares a
					// server query in isFile, and the target takes the same type.
					temp = from.mCurrentElement.duplicate(list[i].getPath());
					temp.type = list[i].getElementType();
					CommonFile sourceFile = new CommonFile(temp);
					
					UniversalElement tempTo = to.mCurrentElement.duplicate(appendSubFolder(to.mCurrentElement.path, list[i].getName()));
					tempTo.type = temp.type;
					CommonFile targetFile = new CommonFile(tempTo);
					
					tempResult = CommonCopy(sourceFile, targetFile, nRecursiveLevel+1, 
							copyStyle, 
							breaker, 
							msgProgressHandler,
							msgUpdateProgress,
							msgFinished,
							msgFailure);			// return copied size
					if (tempResult<=0 && copyStyle==UniversalElement.CopyStyleFake)
						return tempResult;
					result += tempResult;
				}

			}
		} else if ( from.isFile() ) {
			// A dry pass counts each file as 1; a real copy records the target in breaker.mPath
			// and adds the value streamCopy returns.
			if (copyStyle==UniversalElement.CopyStyleFake)
				result +=1;
			else {
				breaker.mPath = to.getPath();
				result += streamCopy( from, to, breaker, msgProgressHandler, msgUpdateProgress, msgFinished, msgFailure );
			}
		}
		
		return result;
	}
	
	public ElementType getElementType() {
		ElementType type = ElementType.TYPE_UNKNOW;
		return mCurrentElement.type;
	}
	
	public UniversalElement getElement() {
		UniversalElement result=null;
		if ( mCurrentElement != null )
			result = mCurrentElement.duplicate();
		return result;
	}
	
	/**
	 * Closes a stream from getInputStream; for FTP, completePendingCommand then reads the
	 * transfer's final reply so the shared client accepts commands again. That call runs for every
	 * FTP instance, even when is is null.
	 */
	public void closeInputStream(InputStream is) {
		if ( is != null ) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if ( m_Style == AccountType.ACCOUNT_FTP ) {
			if( m_ftpClient != null ) {
				try {
					m_ftpClient.completePendingCommand();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
		
	/**
	 * Copies one file, picking the route by the two scheme strings: Dropbox to local downloads and
	 * local to Dropbox uploads through the agent, Dropbox to Dropbox copies on the service, and
	 * every other pair streams from from.getInputStream into to.getOutputStream. mBreaker must
	 * have been set by copyFile, since the counts go there. Returns the agent's result or the
	 * running byte total, and -1 when the output cannot be opened or a Dropbox copy fails.
	 */
	public long streamCopy(CommonFile from, 
			CommonFile to,
			OperationBreaker breaker,
			Handler msgProgressHandler,
			int msgUpdateProgress,
			int msgFinished,
			int msgFailure) {
		long result=0;

		try {
			  // Whenever either side is FTP the shared client switches to binary type before the
			  // transfer, so file bytes are not converted as ASCII text.
			  if ( from.mCurrentElement.szAccountType.equalsIgnoreCase("ftp://") &&
					  to.mCurrentElement.szAccountType.equalsIgnoreCase("ftp://") ) {

				  m_ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				  m_ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			  } else if ( to.mCurrentElement.szAccountType.equalsIgnoreCase("ftp://") ) {

				  m_ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			  } else if ( from.mCurrentElement.szAccountType.equalsIgnoreCase("ftp://") ) {

				  m_ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			  }
		} catch (IOException e) {
			e.printStackTrace();
		}
		notifyPorgressUpdate(msgProgressHandler, msgUpdateProgress);
		if ( from.mCurrentElement.szAccountType.equalsIgnoreCase("dropbox://") && 
				to.mCurrentElement.szAccountType.equalsIgnoreCase("//") ) {
			if ( mDropboxAgent != null ) {
				mDropboxAgent.setMessageHandler(msgProgressHandler);
				result = mDropboxAgent.download(from.toElement(), to.toElement(),
						mBreaker,
						0, 
						DropboxFileTransmit.DROPBOX_TM_DOWNLOAD,
						msgUpdateProgress,
						msgFinished,
						msgFailure
						);
			}
		} else if ( from.mCurrentElement.szAccountType.equalsIgnoreCase("//") && 
				to.mCurrentElement.szAccountType.equalsIgnoreCase("dropbox://") ) {
			// An upload may start on an instance without an agent, so one is made from the
			// destination's credentials.
			if ( to != null && mDropboxAgent == null ) {
				mDropboxAgent = new DropboxAgent(null,
						null, 
						to.mCurrentElement.szAccountUser, 
						to.mCurrentElement.szAccountPassword);
			}
			if (mDropboxAgent != null ) {
				mDropboxAgent.setMessageHandler(msgProgressHandler);
				result = mDropboxAgent.upload(from.toElement(), to.toElement(),
						mBreaker,
						0, 
						DropboxFileTransmit.DROPBOX_TM_UPLOAD,
						msgUpdateProgress,
						msgFinished,
						msgFailure
						);
			}
		} else if (from.mCurrentElement.szAccountType.equalsIgnoreCase("dropbox://") &&
				to.mCurrentElement.szAccountType.equalsIgnoreCase("dropbox://") ) {
			// Counted as streamCopy counts bytes; copyEntry tells of success only in its message.
			if ( mDropboxAgent.copyEntry(from.getPath(), to.getPath(), "copy").startsWith("Dropbox internal copy to:") ) {
				mBreaker.mCopyCnt += from.length();
				result = mBreaker.mCopyCnt;
				notifyPorgressUpdate(msgProgressHandler, msgUpdateProgress);
			} else {
				mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
				result = -1;
			}
		} else {
			// If the input cannot be opened the result stays 0 and the reason is only in from's
			// status. When both open, the output is closed, finishing an FTP upload, before the
			// input is closed, finishing an FTP download.
			InputStream is = from.getInputStream();
			if ( is != null ) {
				OutputStream os = to.getOutputStream();

				if ( os != null ) {
					result = streamCopy(is, os, breaker, msgProgressHandler, msgUpdateProgress);
					to.closeOutputStream(os);
				} else {
					mError.setStatus(to.getError());
					result = -1;
					
				}
				from.closeInputStream(is);
			}
		}
		
		return result;
	}
	
	
	public CommonError getError(){
		return mError;
	}
	
	private void setErrorMsg(CommonError error) {
		mError.setStatus(error);
	}
	
	/**
	 * Copies in 80 KiB chunks until read returns 0 or less, adding each chunk to mBreaker.mCopyCnt
	 * and returning that running total rather than this stream's bytes: with 100000 bytes counted
	 * before, a 50000-byte stream returns 150000. An interrupt stops before the chunk just read is
	 * written. Null streams return 0, and neither stream is closed here.
	 */
	public long streamCopy( InputStream from, 
			OutputStream to, 
			OperationBreaker breaker,
			Handler msgProgressHandler,
			int msgUpdateProgress) {
		long result=0;
		int len=0;
		
		if ( from == null || to == null )
			return result;
		
		notifyPorgressUpdate(msgProgressHandler, msgUpdateProgress);
		
		byte[] buffer = new byte[m_nMaximumBuffer];
		
		try {
		while((len=from.read(buffer))>0) {
			if ( breaker.mInterrupt ) {
				break;
			}
				
				to.write(buffer, 0, len);
				mBreaker.mCopyCnt +=len;
				result = mBreaker.mCopyCnt;
				notifyPorgressUpdate(msgProgressHandler, msgUpdateProgress);
				
			}
		} catch (IOException e) {
			mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Classifies SMB entries by jcifs type and attributes, and local entries by isDirectory and
	 * isFile; FTP, Dropbox and DLNA give TYPE_OTHERS.
	 */
	public Type getType(){
		Type result=Type.TYPE_OTHERS;
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					int type=m_smbFile.getType();
					int attr=m_smbFile.getAttributes();
					
					if ( type == SmbFile.TYPE_FILESYSTEM ) {
						if ( attr == SmbFile.ATTR_DIRECTORY ) {
							result = Type.TYPE_FOLDER;
						} else {
							result = Type.TYPE_FILE;
						}
						
					} else if ( type == SmbFile.TYPE_SERVER ) {
						result = Type.TYPE_SERVER;
					} else if ( type == SmbFile.TYPE_SHARE ) {
						result = Type.TYPE_SHARED;
					} else if ( type == SmbFile.TYPE_WORKGROUP ) {
						result = Type.TYPE_WORKGROUP;
					}
				} catch (SmbException e) {
					mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
	
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				if ( m_fdFile.isDirectory() ) {
					result = Type.TYPE_FOLDER;
				} else if ( m_fdFile.isFile() ) {
					result = Type.TYPE_FILE;
				} else {
					result = Type.TYPE_OTHERS;
				}
			}
			break;

		}
		
		return result;
	}
	
	/**
	 * Debug text with path, existence, type and length; for remote accounts each part queries the
	 * server.
	 */
	public String log() {
		String result="";
		
		result = "path: "+mCurrentElement.path+"\n";
		if (exist())
			result += "Exist: true\n";
		else 
			result += "Exist: false\n";
		result += "Type: "+logType()+"\n";
		result += "Length: "+length()+"\n";
		
		return result;
	}
	
	/**
	 * Same decision as getType, returned as the constant's name in text.
	 */
	public String logType() {
		String result="Type.TYPE_OTHERS";
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					int type=m_smbFile.getType();
					int attr=m_smbFile.getAttributes();
					
					if ( type == SmbFile.TYPE_FILESYSTEM ) {
						if ( attr == SmbFile.ATTR_DIRECTORY ) {
							result = "Type.TYPE_FOLDER";
						} else {
							result = "Type.TYPE_FILE";
						}
						
					} else if ( type == SmbFile.TYPE_SERVER ) {
						result = "Type.TYPE_SERVER";
					} else if ( type == SmbFile.TYPE_SHARE ) {
						result = "Type.TYPE_SHARED";
					} else if ( type == SmbFile.TYPE_WORKGROUP ) {
						result = "Type.TYPE_WORKGROUP";
					}
				} catch (SmbException e) {
					mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
	
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				if ( m_fdFile.isDirectory() ) {
					result = "Type.TYPE_FOLDER";
				} else if ( m_fdFile.isFile() ) {
					result = "Type.TYPE_FILE";
				} else {
					result = "Type.TYPE_OTHERS";
				}
			}
			break;

		}
		
		return result;
	}
	
	/**
	 * FTP trusts an element typed TYPE_FILE; otherwise it lists the path, where exactly one entry
	 * gives that entry's file flag and zero or several give false. Dropbox treats anything that is
	 * not a folder as a file.
	 */
	public boolean isFile(){
		boolean result=false;
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					result=m_smbFile.isFile();
				} catch (SmbException e) {
					mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		case ACCOUNT_FTP:
			if(mCurrentElement.type==ElementType.TYPE_FILE)
				result=true;
			else {
			try {
				FTPFile[] ftpFiles = m_ftpClient.listFiles(
						UTF8toISO(mCurrentElement.path));
				if (ftpFiles != null) {
					if (ftpFiles.length>1)
						result=false;
					else if ( ftpFiles.length==1 ) {
						result=ftpFiles[0].isFile();
					} else {
						result=false;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
			break;
                case ACCOUNT_DROPBOX:
                    if ( mDropboxAgent != null )
                        result = !mDropboxAgent.isDirectory(mCurrentElement.path);
                    break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				result = m_fdFile.isFile();
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * First step of browsing: resets breaker, lists the path into a per-style cache and returns
	 * the entry count, which getElements then indexes. SMB and FTP return -1 when listing fails,
	 * with the reason in mError; an SMB file gives 0 and clears the cache so getElements returns
	 * the file itself.
	 */
	public int enumElements( OperationBreaker breaker ){
		int result=0;
		
		if ( breaker != null )
			breaker.reset();
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			mError.setStatus(CommonError.Status.STATUS_OK);
			if ( m_smbFile != null ) {
				try {
					if ( m_smbFile.isFile() ) {
						m_smbFiles=null;
						result = 0;
					} else {
						m_smbFiles = m_smbFile.listFiles();
						result = m_smbFiles.length;
					}
				} catch (SmbException e) {
					if ( e != null ) {
						// Logon failure and access denied both become STATUS_AUTH_FAILURE; any
						// other SMB error is reported as unknown.
						if (e.getNtStatus() == SmbException.NT_STATUS_LOGON_FAILURE ) {
								mError.setStatus(CommonError.Status.STATUS_AUTH_FAILURE, e.getMessage());
						} else if ( e.getNtStatus() == SmbException.NT_STATUS_ACCESS_DENIED ) {
							mError.setStatus(CommonError.Status.STATUS_AUTH_FAILURE, e.getMessage());
						} else {
							mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
						}
						e.printStackTrace();
						result = -1;
					}
				}
			}
			break;
		case ACCOUNT_FTP:
			mError.setStatus(CommonError.Status.STATUS_OK);
			if ( m_ftpClient != null ) {
				result=ftpChangeDir(UTF8toISO(mCurrentElement.path));
				// One retry: disconnect clears isConnected, so login cannot reuse the connection
				// and makes a fresh connect and login before the listing is tried again.
				if ( result < 0 ) {
					try {
						m_ftpClient.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
					login();
					result=ftpChangeDir(UTF8toISO(mCurrentElement.path));
				}
			}
			break;
                    case ACCOUNT_DROPBOX:
                        if ( mDropboxAgent != null ) {
                            result = mDropboxAgent.enumlate(mCurrentElement.path);
                        }
                        break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				m_fdFiles = m_fdFile.listFiles();
				if (m_fdFiles != null)
					result = m_fdFiles.length;
			}
			break;
		case ACCOUNT_DLNA:
			// A negative count from GetNumber is reported as a DLNA enumeration timeout.
			result=m_DLNAImp.GetNumber(breaker);
			if (result<0)mError.setStatus(CommonError.Status.STATUS_DLNA_ENUMLATE_TIMEOUT);
		}
		
		return result;
	}
	
	/**
	 * Changes into url and caches its listing for getElements. A failed CWD is recorded, but the
	 * listing still runs in whatever directory is current. Returns the entry count, or -1. The
	 * callers have already passed url through UTF8toISO.
	 */
	public int ftpChangeDir(String url){
		int nChanged=-1;
		if ( m_ftpClient != null ) {
			try {
				if ( !m_ftpClient.changeWorkingDirectory(url) )
					mError.setStatus(CommonError.Status.STATUS_FTP_PATH_FAILURE);
				// listFiles without an argument lists the server's current directory, which is url
				// only when the CWD above succeeded.
				m_arrftpFiles = m_ftpClient.listFiles();
				if ( m_arrftpFiles == null ) {
					 mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
				} else
					nChanged = m_arrftpFiles.length;
			} catch (FTPConnectionClosedException e ) {
				mError.setStatus(CommonError.Status.STATUS_CONNECTION_EXCEPTION, e.getMessage());
				e.printStackTrace();
			} catch (ParserInitializationException e) {
				mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
				e.printStackTrace();
			}
		}
		
		return nChanged;
	}
	
	/**
	 * Turns entry nIdx of the listing cached by enumElements into a UniversalElement, or null when
	 * the index is out of range. enumElements must run first, since the cached arrays are read
	 * directly.
	 */
	public UniversalElement getElements(int nIdx ){
		UniversalElement result=null;
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					// With no cached listing and a file path, the file itself is returned for any
					// index.
					if (m_smbFiles==null && m_smbFile.isFile() ) {
						result = SmbToUniversalElement(m_smbFile);
						break;
					}
				} catch (SmbException e2) {
					e2.printStackTrace();
				}
				if ( nIdx >= 0 && nIdx < m_smbFiles.length ) 
					result = SmbToUniversalElement(m_smbFiles[nIdx]);
			}
			break;
		case ACCOUNT_FTP:
			if ( m_ftpClient != null ) {
				if ( nIdx >= 0 && nIdx < m_arrftpFiles.length )
					result=FtpToUniversalElement(m_arrftpFiles[nIdx]);
			}
			break;
            case ACCOUNT_DROPBOX:
                if (mDropboxAgent != null)
                    result = mDropboxAgent.getElement(nIdx);
                    break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				if (nIdx >= 0 && nIdx<m_fdFiles.length) {
					result=FileToUniversalElement(m_fdFiles[nIdx]);
				}
			}
			break;
		case ACCOUNT_DLNA:
			result=DLNAToUniversalElement(m_DLNAImp.GetMedia(nIdx));
			break;
		}
		
		return result;
	}
	
	/**
	 * Describes this instance's own path: SMB only while no listing is cached, Dropbox as a copy
	 * of the current element, local from the File; FTP and DLNA give null.
	 */
	public UniversalElement toElement() {
		UniversalElement result=null;
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				if (m_smbFiles==null)
					result = SmbToUniversalElement(m_smbFile);
			}
			break;
            case ACCOUNT_DROPBOX:
                if (mDropboxAgent != null)
                    result = DropboxToUniversalElement();
                    break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				result=FileToUniversalElement(m_fdFile);
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Builds an element for an SMB entry from a duplicate of the current element, so account
	 * fields carry over, with credentials taken from this instance's m_Authentication when
	 * present. Size, date, type and attribute bits are read from the server, and each read that
	 * throws is skipped.
	 */
	private UniversalElement SmbToUniversalElement(SmbFile file) {
		UniversalElement element=mCurrentElement.duplicate();
		
		element.name=file.getName();
		try {
			if ( file.isDirectory() ) {
				// jcifs ends folder names with "/", which is stripped here: "docs/" becomes
				// "docs". The nEnd>0 test keeps a lone "/" as it is.
				int nEnd = element.name.length()-1;
				if ( nEnd>0 ) {
					if ( element.name.lastIndexOf("/") == nEnd ) {
						element.name=element.name.substring(0, nEnd);
					}
				}
				
			}
		} catch (SmbException e1) {
			e1.printStackTrace();
		}
		
		element.path=file.getPath();		
		element.szAccountType="smb://";
		if (m_Authentication != null ) {
			element.szAccountDomain=m_Authentication.getDomain();
			element.szAccountPassword=m_Authentication.getPassword();
			element.szAccountUser=m_Authentication.getUsername();
		}
		
		try {
			element.nSize=file.length();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		
		try {
			Date dateLastModified = new Date(file.lastModified());
			element.szModified = dateLastModified.toLocaleString();
		} catch (SmbException e) {
			e.printStackTrace();
		}
			
		try {
			if ( file.isDirectory() ) {
				int nType=file.getType();
				if ( nType == SmbFile.TYPE_SERVER )
					element.type = ElementType.TYPE_SMB_SERVER;
				else if ( nType == SmbFile.TYPE_FILESYSTEM )
					element.type = ElementType.TYPE_FOLDER;
				else if ( nType == SmbFile.TYPE_COMM )
					element.type = ElementType.TYPE_SMB_COMM;
				else if ( nType == SmbFile.TYPE_NAMED_PIPE )
					element.type = ElementType.TYPE_SMB_PIPE;
				else if ( nType == SmbFile.TYPE_PRINTER )
					element.type = ElementType.TYPE_SMB_PRINTER;
				else if ( nType == SmbFile.TYPE_SERVER )
					element.type = ElementType.TYPE_SMB_SERVER;
				else if ( nType == SmbFile.TYPE_SHARE )
					element.type = ElementType.TYPE_SMB_SHARE;
				else if ( nType == SmbFile.TYPE_WORKGROUP )
					element.type = ElementType.TYPE_SMB_WORKGROUP;
				else 
					element.type = ElementType.TYPE_UNKNOW;
			} else if ( file.isFile() ) {
				element.type = ElementType.TYPE_FILE;
			} else {
				element.type = ElementType.TYPE_UNKNOW;
			}
			
			if ( file.isHidden() )
				element.nAttribute |= UniversalElement.AttrHide;
			if ( file.canRead() )
				element.nAttribute |= UniversalElement.AttrRead;
			if ( file.canWrite() )
				element.nAttribute |= UniversalElement.AttrWrite;
		} catch (SmbException e) {
			e.printStackTrace();
		}

		return element;
	}
	
	/**
	 * Joins path and folder with exactly one slash: one leading slash is dropped from folder, and
	 * a slash is added only when path does not already end with one. ("/a", "b") and ("/a/", "/b")
	 * both give "/a/b"; ("/a", null) gives "/a/"; (null, "b") gives "b".
	 */
	public static String appendSubFolder(String path, String folder) {
		String szParent="";
		String szChild="";
		String szResult;
		
		if ( path != null && path.length()>0 )
			szParent = path;
		
		if ( folder != null && folder.length()>0 ) {
			if ( folder.indexOf("/") == 0 )
				szChild = folder.substring(1);
			else
				szChild = folder;
		}
		// For an empty parent both sides are -1, so no slash is added.
		if ( szParent.lastIndexOf("/") == szParent.length()-1 ) {
			szResult = szParent+szChild;
		} else {
			szResult = szParent+"/"+szChild;
		}
		
		return szResult;
	}
	
	/**
	 * Builds a new element for an FTP listing entry under the current path, copying the account
	 * fields one by one; symbolic links and unknown entries become TYPE_UNKNOW. Only the user read
	 * and write permissions set attribute bits.
	 */
	private UniversalElement FtpToUniversalElement(FTPFile file) {
		String path = appendSubFolder(mCurrentElement.path, file.getName());
		UniversalElement element = new UniversalElement();
		element.name=file.getName();		
		element.path=path;		
		element.nSize=file.getSize();
		element.szAccountAddress=mCurrentElement.szAccountAddress;
		element.szAccountEncode=mCurrentElement.szAccountEncode;
		element.szAccountPassword=mCurrentElement.szAccountPassword;
		element.szAccountPort=mCurrentElement.szAccountPort;
		element.szAccountType=mCurrentElement.szAccountType;
		element.szAccountUser=mCurrentElement.szAccountUser;
		element.szAccountType="ftp://";
		
		if ( file.isDirectory() )
			element.type = ElementType.TYPE_FOLDER;
		else if ( file.isFile() )
			element.type = ElementType.TYPE_FILE;
		else if ( file.isSymbolicLink() ) 
			element.type = ElementType.TYPE_UNKNOW;
		else if ( file.isUnknown() )
			element.type = ElementType.TYPE_UNKNOW;

		if ( file.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION) )			// Read for user
			element.nAttribute |= UniversalElement.AttrRead;
		if ( file.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION) )	// Write for user
			element.nAttribute |= UniversalElement.AttrWrite;
		
		// Above SDK level 3 Android's DateFormat gives "yyyy/MM/dd hh:mm:ss a", a 12-hour clock
		// with AM or PM; lower levels fall back to Date.toLocaleString.
		if ( getAPILevel()>3 ) {
			element.szModified = android.text.format.DateFormat.format("yyyy/MM/dd hh:mm:ss a", file.getTimestamp()).toString();
		} else {
			element.szModified = getModifiedStr(file.getTimestamp());
		}
		
		return element;
	}
	
	public String getModifiedStr(Calendar calendar) {
		Date date = calendar.getTime();
		return date.toLocaleString();
	}
	
	/**
	 * Parses the SDK level from the Build.VERSION.SDK string.
	 */
	private int getAPILevel()
	{
		return Integer.valueOf(android.os.Build.VERSION.SDK);
	}
	
	/**
	 * Static, so the element carries no account fields: only name, path, size, date, type,
	 * attribute bits and the local scheme "//".
	 */
	private static UniversalElement FileToUniversalElement(File file) {
		UniversalElement element=new UniversalElement();
		
		element.name=file.getName();		
		element.path=file.getPath();		
		element.nSize=file.length();
		element.szAccountType="//";
		Date dateLastModified = new Date(file.lastModified());
		element.szModified = dateLastModified.toLocaleString();
			
		if ( file.isDirectory() )
			element.type = ElementType.TYPE_FOLDER;
		else if ( file.isFile() ) 
			element.type = ElementType.TYPE_FILE;
		else 
			element.type = ElementType.TYPE_UNKNOW;

		if ( file.isHidden() )
			element.nAttribute |= UniversalElement.AttrHide;
		if ( file.canRead() )
			element.nAttribute |= UniversalElement.AttrRead;
		if ( file.canWrite() )
			element.nAttribute |= UniversalElement.AttrWrite;

		return element;
	}
	
	private UniversalElement DropboxToUniversalElement() {
	
			UniversalElement element = mCurrentElement.duplicate();

			return element;
	}

	/**
	 * Builds an element from a DLNA display object: media items get their URL, size and media
	 * details, while folders and servers get a path made of the source path, "/" and the display
	 * name.
	 */
	private UniversalElement DLNAToUniversalElement(DLNAImp.DeviceDisplay dd) {
		UniversalElement element=new UniversalElement();
		
		element.name=dd.toString();
		element.type=dd.getType();
		if (element.type==ElementType.TYPE_FILE) {
			DLNAImp.ItemDisplay Id = (DLNAImp.ItemDisplay)dd;
			element.path=Id.getURL();
			element.nSize=Id.getSize();
		
			element.initDLNAInfo();
			element.mDLNAInfo.AudioChannels=Id.getAudioChannels();
			element.mDLNAInfo.bitPerSample=Id.getbitPerSample();
			element.mDLNAInfo.Bitrate=Id.getBitrate();
			element.mDLNAInfo.ColorDepth=Id.getColorDepth();
			element.mDLNAInfo.Creator=Id.getCreator();
			element.mDLNAInfo.Duration=Id.getDuration();
			element.mDLNAInfo.Resolution=Id.getResolution();
			element.mDLNAInfo.Icon=Id.getIcon();
		}
		else if (element.type==ElementType.TYPE_FOLDER) {
			element.path=m_DLNAImp.path+"/"+dd.toString();			
		}
		else if (element.type==ElementType.TYPE_DLNA_DMS) {
			element.path=m_DLNAImp.path+"/"+dd.toString();
			element.initDLNAInfo();
			if (dd.device.getIcons().length>0)
				element.mDLNAInfo.Icon=dd.getdescriptURL().getProtocol()+"://"+dd.getdescriptURL().getHost()+":"+dd.getdescriptURL().getPort()+dd.device.getIcons()[0].getUri().toString();
		}
		
		element.szAccountType="dlna://";
		
		
		
		return element;
	}
	
	
	/**
	 * Debug text of one element, one bracketed field per line, with attributes as produced by
	 * ElementAttributeToStr.
	 */
	public static String ElementToString(UniversalElement item) {
		String result="";
		
		result+="[Name]"+item.name+"\n";
		result+="[Path]"+item.path+"\n";
		result+="[Size]"+item.nSize+"\n";
		result+="[Modified]"+item.szModified+"\n";
		result+="[Attribute]"+ElementAttributeToStr(item.nAttribute)+"\n";

		
		return result;
	}
	
	/**
	 * Counts files, folders and sizes under element into info: a folder is walked by countElements
	 * on a fresh instance, anything else adds one file and its length. A failed walk copies that
	 * instance's status here; info must be non-null for a folder with entries.
	 */
	public void startElementCounter(UniversalElement element, 
			ElementInfo info,
			int nMaximumLevel,
			OperationBreaker breaker,
			Handler handler,
			int msgUpdateProgress ) {
		UniversalElement temp = element.duplicate();
		CommonFile fd = new CommonFile(temp);
		boolean bCountInfo;
		int nLevel=0;
		
		if (fd.isDirectory()) {
			bCountInfo = fd.countElements(fd, info, nLevel, nMaximumLevel, breaker, handler, msgUpdateProgress);
			if (!bCountInfo ) {
				mError.setStatus(fd.getError());
			} 
		} else {
			if ( info != null ) {
				info.lFileCount++;
				info.lFileSize += fd.length();
			}
		}
		
	}
	
	/**
	 * Walks this instance's listing, adding each file's count and size and each folder's count and
	 * own length, then recursing into folders one level down. Returns false only when the limit is
	 * hit or the listing is null, which also happens for an empty folder; a child's failure is
	 * passed up only when it is STATUS_RECURSIVE_OVER. info.countingPath and a progress message
	 * follow each entry.
	 */
	private boolean countElements(CommonFile from, 
			ElementInfo info, 
			int nLevel,
			int nMaximumLevel,
			OperationBreaker breaker,
			Handler handler,
			int msgUpdateProgress) {
		boolean bReturn=false;
		UniversalElement temp;
		
		// nMaximumLevel of 0 or less means no limit.
		if ( nMaximumLevel>0 && nLevel>=nMaximumLevel) {
			mError.setStatus(CommonError.Status.STATUS_RECURSIVE_OVER, from.getName(), String.valueOf(m_nMaximumRecursiveLevel));
			return bReturn;
		}
		
		CommonFile []list = listFiles(breaker);
		if ( list == null ) {
			return bReturn;
		}
		for(int i=0; i<list.length&&(breaker==null||!breaker.mInterrupt); i++) {
			String path=list[i].getPath();
			if ( list[i].isFile() ) {
				info.lFileCount++;
				info.lFileSize += list[i].length();
			} else if ( list[i].isDirectory() ) {	
				long lSize=list[i].length();
				info.lFolderSize += lSize;
				info.lFolderCount++;
				temp = mCurrentElement.duplicate();			// current folder
				temp.path = path;							// replace
				CommonFile tempSource = new CommonFile(temp);
				boolean bCountInfo = tempSource.countElements(tempSource, info, nLevel+1, nMaximumLevel, breaker, handler, msgUpdateProgress);
				if (!bCountInfo ) {
					if (tempSource.getError().getStatus() == CommonError.Status.STATUS_RECURSIVE_OVER) {
						 mError.setStatus(tempSource.getError());
					} 
						
				} 
				
			} 

			if ( info != null )
				info.countingPath=path;
			notifyPorgressUpdate(handler, msgUpdateProgress);
		}
		bReturn = true;
		
		return bReturn;
	}
	
	/**
	 * Three flags in brackets for read, write and hidden, with "-" where unset: read and write
	 * without hidden give "[rw-]".
	 */
	public static String ElementAttributeToStr(int attr) {
		String result="[";
		
		if ( (attr&UniversalElement.AttrRead)==UniversalElement.AttrRead )
			result += "r";
		else
			result += "-";
		
		if ( (attr&UniversalElement.AttrWrite)==UniversalElement.AttrWrite )
			result += "w";
		else
			result += "-";
		
		if ( (attr&UniversalElement.AttrHide)==UniversalElement.AttrHide )
			result += "h";
		else
			result += "-";
		
		result += "]";
		return result;
	}
	
	/**
	 * Only SMB and local paths can be hidden; every other style gives false.
	 */
	public boolean isHidden() {
		boolean result=false;
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					result = m_smbFile.isHidden();
				} catch (SmbException e) {
					mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				result = m_fdFile.isHidden();
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Size in bytes, 0 when unknown. SMB maps "Access is denied." to STATUS_AUTH_REQUIRE. FTP
	 * lists the path and takes the size only when the listing holds exactly one file entry;
	 * Dropbox asks the agent; local uses File.length.
	 */
	public long length() {
		long result=0;
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					result = m_smbFile.length();
				} catch (SmbException e1) {
				 	mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e1.getMessage());
					if ( e1.getMessage().equals("Access is denied.") ) {
						mError.setStatus(CommonError.Status.STATUS_AUTH_REQUIRE);
					} else {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
					}
					e1.printStackTrace();
				}
			}
			break;
		case ACCOUNT_FTP:
			FTPFile[] ftpFiles=null;
			String sztmpURL=null;
			// Paths not typed as files are listed with a trailing slash, as folders are elsewhere.
			if(mCurrentElement.type==ElementType.TYPE_FILE)
				sztmpURL=UTF8toISO(mCurrentElement.path);
			else
				sztmpURL=UTF8toISO(mCurrentElement.path+"/");
			try {
				ftpFiles = m_ftpClient.listFiles(sztmpURL);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if ( ftpFiles != null && ftpFiles.length == 1) {
				if ( ftpFiles[0].isFile() ) 
					result = ftpFiles[0].getSize();
			}
			break;
                case ACCOUNT_DROPBOX:
                    if (mDropboxAgent != null )
                        result = mDropboxAgent.getSize(mCurrentElement.path);
                        break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				result = m_fdFile.length();
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Total bytes under this path: a folder is summed recursively by the style's counter, a file
	 * gives its length, and anything else, DLNA included, gives 0.
	 */
	public long countSize() {
		long lReturn=0;
		
		if ( isDirectory() ) {
			switch(m_Style) {
			case ACCOUNT_SAMBA:
				lReturn=SambaCount(m_smbFile.getPath(), 0);
				break;
			case ACCOUNT_FTP:
				lReturn=FtpCount(mCurrentElement.path+"/", 0);
				break;
        	case ACCOUNT_DROPBOX:
        		lReturn=DropboxCount(mCurrentElement.path, 0);
        		break;
			case ACCOUNT_LOCAL:
				lReturn = LocalCount(m_fdFile.getPath(), 0);
				break;
			}
		} else if (isFile()) {
			lReturn=length();
		}

		return lReturn;
	}
	
	/**
	 * Adds every file's length, recursing into folders, plus the length File reports for the
	 * folder entry itself. At the level limit it records STATUS_RECURSIVE_OVER and that branch
	 * adds 0; an unreadable folder also gives 0.
	 */
	public long LocalCount(String path, int nRecursiveLevel) {
		long lReturn=0;
		
		if ( nRecursiveLevel >= m_nMaximumRecursiveLevel ) {
			mError.setStatus(CommonError.Status.STATUS_RECURSIVE_OVER, path, String.valueOf(m_nMaximumRecursiveLevel));
		} else {
			File fdFile = new File(path);
			if ( fdFile.isDirectory() ) {
				File[] list=fdFile.listFiles();
				if ( list == null)
					return 0;
				int nNum=list.length;
				for(int i=0; i<nNum; i++) {
					if ( list[i].isFile() ) {
						lReturn += list[i].length();
					} else if ( list[i].isDirectory() ) {
						lReturn += LocalCount(list[i].getPath(), nRecursiveLevel+1);
					}
				}
			}
			
			lReturn += fdFile.length();
		}

		return lReturn;
	}
	
	/**
	 * Sums file sizes under path, recursing into folders; folder entries add nothing. A listing
	 * error leaves that level at 0, and the limit gives 0 with STATUS_RECURSIVE_OVER.
	 */
	public long FtpCount(String path, int nRecursiveLevel) {
		long lReturn=0;
		
		if ( nRecursiveLevel >= m_nMaximumRecursiveLevel ) {
			mError.setStatus(CommonError.Status.STATUS_RECURSIVE_OVER, path, String.valueOf(m_nMaximumRecursiveLevel));
		} else {
			FTPFile []list=null;
			try {
				// A trailing slash is added so the server lists the folder's entries.
				if ( path.lastIndexOf("/") != path.length()-1 ) {
					path = path + "/";
				}
				list = m_ftpClient.listFiles(UTF8toISO(path));
			} catch (IOException e) {
				e.printStackTrace();
			}
			if ( list != null ) {
				int nNum=list.length;
				for(int i=0; i<nNum; i++) {
					if ( list[i].isFile() ) {
						lReturn += list[i].getSize();
					} else if ( list[i].isDirectory() ) {
						String newFolder = appendSubFolder(path, list[i].getName());
						
						lReturn += FtpCount(newFolder, nRecursiveLevel+1);
					}
				}
			}
		}
		
		return lReturn;
	}
	
	/**
	 * Sums file lengths under an SMB URL with this instance's credentials, recursing into folders
	 * and adding the length jcifs reports for the folder entry. An SmbException drops the rest of
	 * that level.
	 */
	public long SambaCount(String path, int nRecursiveLevel) {
		long lReturn=0;
		SmbFile fdFile=null;
		
		if ( nRecursiveLevel >= m_nMaximumRecursiveLevel ) {
			mError.setStatus(CommonError.Status.STATUS_RECURSIVE_OVER, path, String.valueOf(m_nMaximumRecursiveLevel));
		} else {
			try {
				fdFile = new SmbFile(path, m_Authentication);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			try {
				if ( fdFile != null && fdFile.isDirectory() ) {
					SmbFile[] list=fdFile.listFiles();
					int nNum=list.length;
					for(int i=0; i<nNum; i++) {
						if ( list[i].isFile() ) {
							lReturn += list[i].length();
						} else if ( list[i].isDirectory() ) {
							lReturn += SambaCount(list[i].getPath(), nRecursiveLevel+1);
						}
					}
				}
				
				lReturn += fdFile.length();
			} catch (SmbException e) {
				e.printStackTrace();
			}
		}
		
		return lReturn;
	}
	
	/**
	 * A single agent call returns the size for the whole path.
	 */
	public long DropboxCount(String path, int nRecursiveLevel) {
		long result = 0;
        if ( mDropboxAgent != null )
        	result = mDropboxAgent.getEntrySize(path);
		return result;
	}
	
	/**
	 * Last path component. jcifs keeps the trailing "/" on folder names; FTP and Dropbox use
	 * java.io.File, which drops a trailing slash, so "/pub/docs/" gives "docs".
	 */
	public String getName(){
		String result = "";
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				result=m_smbFile.getName();
			}
			break;
		case ACCOUNT_FTP:
		case ACCOUNT_DROPBOX:
			File fd = new File(mCurrentElement.path);
			if ( fd != null )
				result = fd.getName();
			break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				result=m_fdFile.getName();
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * FTP first asks the server for its working directory and then uses the element path instead
	 * when it is longer than one character, so "/" or an empty path return the server's current
	 * directory. Dropbox returns the element path or an empty string.
	 */
	public String getPath(){
		String result="";
	
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				result=m_smbFile.getPath();
			}
			break;
		case ACCOUNT_FTP:
			try {
				result = m_ftpClient.printWorkingDirectory();
				if (mCurrentElement.path != null && mCurrentElement.path.length()>1) 
					result = mCurrentElement.path;
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
                    case ACCOUNT_DROPBOX:
                        if (mCurrentElement != null && mCurrentElement.path != null && mCurrentElement.path.length()>0)
                            result = mCurrentElement.path;
                        break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				result=m_fdFile.getPath();
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * String parent that keeps its trailing slash: "/a/b/" and "/a/b" give "/a/", "b" gives "",
	 * and "/" gives "" once its trailing slash is cut. Null or empty input is returned unchanged.
	 */
	public String getParent(String path){
		String szParent=path;
		
		if ( path == null || path.length()<1 )
			return szParent;
		
			int nLastSlash = path.lastIndexOf("/");
			if ( nLastSlash == path.length()-1 ) {
				path = path.substring(0, nLastSlash);
			}
			nLastSlash = path.lastIndexOf("/");
			if ( nLastSlash >= 0 ) {
				szParent = path.substring(0, nLastSlash+1);
			} else {
				szParent="";
			}
		
		return szParent;
	}
	
	/**
	 * FTP uses File.getParent, with "/" when there is none, so the result has no trailing slash;
	 * Dropbox uses the string version above, which keeps one.
	 */
	public String getParent(){
		String result="";
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				result=m_smbFile.getParent();
			}
			break;
		case ACCOUNT_FTP:
			File fdPath = new File(mCurrentElement.path);
			String szParent = fdPath.getParent();
			if (szParent == null )
				szParent="/";
			result=szParent;
			break;
                    case ACCOUNT_DROPBOX:
                        if ( mDropboxAgent != null ) 
                            result = getParent(mCurrentElement.path);
                        break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				result=m_fdFile.getParent();
			}
			break;
		}
		
		return result;
	}
	
	public boolean templete(){
		boolean result=false;
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				
			}
			break;

		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Removes the path as a folder. jcifs delete also removes the contents, while FTP RMD and
	 * File.delete only remove empty folders; SMB reports true whenever no exception is thrown. The
	 * order of case labels does not matter, so the default label placed before Dropbox only
	 * catches styles not listed.
	 */
	public boolean deleteFolder() {
		boolean result=false;
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					m_smbFile.delete();
					result = true;
				} catch (SmbException e) {
					e.printStackTrace();
				}
			}
			break;
		case ACCOUNT_FTP:
			if ( m_ftpClient != null ) {
				try {
					result = m_ftpClient.removeDirectory(UTF8toISO(mCurrentElement.path));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		case ACCOUNT_DROPBOX:
			if (mDropboxAgent != null) {
				result = mDropboxAgent.deleteFolder(mCurrentElement.path);
			}
			break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				result=m_fdFile.delete();
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Deletes a file or folder. path, defaulting to the element path, is used only by FTP; SMB,
	 * Dropbox and local delete this instance's own entry.
	 */
	public boolean delete(String path){
		boolean result=false;
		
		if (path==null)
			path = mCurrentElement.path;
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					if ( m_smbFile.isFile() ) {
						result = true;
						m_smbFile.delete();
						mError.setStatus(CommonError.Status.STATUS_OK);
					} else if ( m_smbFile.isDirectory() ) {
						result = true;
						m_smbFile.delete();
						mError.setStatus(CommonError.Status.STATUS_OK);
					} else {
						result = false;
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
					}
				} catch (SmbException e) {
					result = false;
					String errorMsg = e.getMessage();
					if (errorMsg.equals("0xC00000A2") || errorMsg.equals("Access is denied.")) {
						mError.setStatus(CommonError.Status.STATUS_RDONLY_DEL, e.getMessage());
					} else {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
					}
					e.printStackTrace();
				}
			}
			break;
		case ACCOUNT_FTP:
			if ( m_ftpClient != null ) {
				try {
					// The listing comes first: an exception from it skips the delete, and a null
					// listing returns false without touching the status.
					m_arrftpFiles = m_ftpClient.listFiles(UTF8toISO(path));
					if ( m_arrftpFiles != null ) {
						int error = m_ftpClient.dele(UTF8toISO(path));
						// DELE refuses a folder with 550, so an RMD is tried next and its success
						// is treated as 250, the success reply for a file action; a 550 left over
						// becomes STATUS_RDONLY_DEL.
						if ( error == 550 ) {
							boolean bDel = m_ftpClient.removeDirectory(UTF8toISO(path));
							if ( bDel )
								error = 250;
						}
						m_ftpClient.getReplyString().toLowerCase();
						if (error == 250) {
							result = true;
							mError.setStatus(CommonError.Status.STATUS_OK, m_ftpClient.getReplyString());
						} else if (error == 550) {
							mError.setStatus(CommonError.Status.STATUS_RDONLY_DEL, m_ftpClient.getReplyString());
						} else {
							mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, m_ftpClient.getReplyString());
						}
					}
				} catch (FTPConnectionClosedException e ) {
					mError.setStatus(CommonError.Status.STATUS_CONNECTION_EXCEPTION, e.getMessage());
					mError.setStatus(CommonError.Status.STATUS_FTP_CONN_CLOSED);
					e.printStackTrace();
				} catch (IOException e) {
					mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		case ACCOUNT_DROPBOX:
			if (mDropboxAgent != null) 
				result = mDropboxAgent.deleteFile(mCurrentElement.path);
			break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				result = m_fdFile.delete();
				if (!result) {
					if (!m_fdFile.canWrite()) {
						mError.setStatus(CommonError.Status.STATUS_RDONLY_DEL);
					} else {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
					}
				}
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Creates the folder and returns true only when it was made. SMB maps message texts to exists,
	 * read-only or unknown; local maps a failed mkdirs to read-only when the path is not writable.
	 * Dropbox calls the agent but returns false.
	 */
	public boolean createFolder() {
		boolean result=false;
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					m_smbFile.mkdirs();	
					result=true;
					
				} catch (SmbException e) {
					String errorMsg = e.getMessage() ;
					mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
					if (errorMsg.equalsIgnoreCase("Cannot create a file when that file already exists.")) {
						mError.setStatus(CommonError.Status.STATUS_FOLDER_EXIST);
					} else if ( errorMsg.equalsIgnoreCase("0xC00000A2") || errorMsg.equalsIgnoreCase("access is denied.")) {
						mError.setStatus(CommonError.Status.STATUS_RDONLY_ADD);
					} else {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
					}
					e.printStackTrace();
				}
			}
			break;
		case ACCOUNT_FTP:
			if ( m_ftpClient != null ) {
				try {
					// ASCII type is set around the existence checks and MKD, then binary is
					// restored so later transfers are not converted.
					m_ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
					if(!isFtpDirExist(mCurrentElement.path)) {
						// exist() is true for any entry, so a file with the same name also reports
						// STATUS_FOLDER_EXIST.
						if(exist())
							mError.setStatus(CommonError.Status.STATUS_FOLDER_EXIST);
						else if( !m_ftpClient.makeDirectory(UTF8toISO(mCurrentElement.path)) ){
							if( m_ftpClient.getReplyCode()==550) {
								mError.setStatus(CommonError.Status.STATUS_RDONLY_ADD);
							} else {
								mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
							}
						} else {
							result=true;
						}
						
					} else {
						mError.setStatus(CommonError.Status.STATUS_FOLDER_EXIST);
					}
					m_ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				} catch (FTPConnectionClosedException e ) {
					mError.setStatus(CommonError.Status.STATUS_FTP_CONN_CLOSED, e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
                    case ACCOUNT_DROPBOX:
                        if ( mDropboxAgent != null ) 
                            mDropboxAgent.createFolder(mCurrentElement.path);
                        break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				result=m_fdFile.mkdirs();
				if (!result) {
					if (!m_fdFile.canWrite()) {
						mError.setStatus(CommonError.Status.STATUS_RDONLY_ADD);
					} else {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
					}
				}
			}
			break;
		}
		return result;
	}
	
	/**
	 * Last component of url after one trailing slash is cut: "/a/b/" gives "b", "b" gives "b",
	 * null gives "".
	 */
	private String getName(String url) {
		String name="";
		
		if ( url != null && url.length()>0 ) {
			if ( url.lastIndexOf("/") == url.length()-1 ) {
				url = url.substring(0, url.length()-1);
			}
			if ( url.lastIndexOf("/") >= 0 ) {
				name = url.substring(url.lastIndexOf("/")+1, url.length());
			} else
				name = url;
		}
		return name;
	}
	
	/**
	 * Decides from listings whether dir is an FTP folder, since listing a file and listing a
	 * folder with one entry can look alike. A trailing slash is removed first. An empty listing,
	 * from an empty or missing folder, is settled by finding the name in the parent's listing;
	 * several entries mean a folder; a single entry is a folder of that name or is settled through
	 * the parent. Any IOException gives false.
	 */
	private boolean isFtpDirExist( String dir ) {
		boolean bExist = false;
		
		if ( dir == null || dir.length()<1 )
			return false;
		
			String szNormailizationPath = dir;
			if (szNormailizationPath != null && szNormailizationPath.length()>0 ) {
				int nLastSlash = szNormailizationPath.lastIndexOf("/");
				if (  nLastSlash == szNormailizationPath.length()-1 ) { 	// last is slash
					szNormailizationPath = szNormailizationPath.substring(0,  nLastSlash);
				} 
			}
		
			try {
				FTPFile[] ftpFileArr =m_ftpClient.listFiles(UTF8toISO(szNormailizationPath));
			
				// Example: "/pub/empty" lists nothing, so "/pub/" is listed and "empty" is looked
				// up there; a path without any slash gives false.
				if ( ftpFileArr.length<1 ) {
					int nLastSlashPos = szNormailizationPath.lastIndexOf("/");
					String parent;
					String self;
					FTPFile[] childs;
					if ( nLastSlashPos > 0 ) {
						parent=getParent(szNormailizationPath);
						self=getName(szNormailizationPath);
						childs=m_ftpClient.listFiles(UTF8toISO(parent));
						for (FTPFile child : childs) {
							if (child.getName().equals(self)) {
								if (child.isDirectory())
									return true;
							}
						}
					} else if ( nLastSlashPos == 0 ) {			// root
						parent="/";
						self = szNormailizationPath.substring(szNormailizationPath.lastIndexOf("/")+1);
						childs=m_ftpClient.listFiles(UTF8toISO(parent));
						for (FTPFile child : childs) {
							if (child.getName().equals(self)) {
								if (child.isDirectory())
									return true;
							}
						}
					} else {
						bExist = false;
					}
				} else if ( ftpFileArr.length > 1) {		// Directory exist
					bExist = true;
				} else if (ftpFileArr.length == 1){
					if ( szNormailizationPath.lastIndexOf("/") == szNormailizationPath.length()-1 ) {
						bExist = true;
					} else {
						// A single entry that is a folder named like the path itself means the
						// server listed the entry, not its contents.
						FTPFile ftpFile = ftpFileArr[0];
						String szSelfName = getName(szNormailizationPath);
						if (ftpFile.isDirectory() && szSelfName.equals(ftpFile.getName())) {
							bExist = true;
						} else if ( szNormailizationPath.contains("/")) {
							// Look the entry up in its parent listing
							String parent=getParent(szNormailizationPath);
							FTPFile[] childs = m_ftpClient.listFiles(UTF8toISO(parent));
							for (FTPFile child : childs) {
								if (child.getName().equals(szSelfName)) {
									return child.isDirectory();
								}
							}
							return true;
						}
					}
				}
			
			} catch (IOException e) {
				bExist = false;
			}

		return bExist;
	}
	
	/**
	 * Removes an FTP folder with everything in it: files and unknown entries are deleted,
	 * subfolders recurse, symbolic links are left, and RMD on path decides the result. With isAll
	 * false an RMD is tried first, which only succeeds for an empty folder. Failures along the way
	 * set mError but do not stop the loop.
	 */
	private boolean removeDirectory(String path, boolean isAll ) throws IOException {

		if (!isAll) {
			if (!m_ftpClient.removeDirectory(path)) {
				mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, m_ftpClient.getReplyString());
			}
		}
		
		FTPFile[] m_arrftpFiles = m_ftpClient.listFiles(path);
		if ( m_arrftpFiles != null && m_arrftpFiles.length!=0 ) {
			for (FTPFile ftpFile : m_arrftpFiles) {
				String name=ftpFile.getName();
				if ( ftpFile.isDirectory() ) {
					if (!removeDirectory(appendSubFolder(path, name), true)) {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, m_ftpClient.getReplyString());
					}
				} else if ( ftpFile.isFile() ) {
					if (!m_ftpClient.deleteFile(appendSubFolder(path, name))) {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, m_ftpClient.getReplyString());
					}
				} else if ( ftpFile.isSymbolicLink() ) {
					;
				} else if ( ftpFile.isUnknown() ) {
					if (!m_ftpClient.deleteFile(appendSubFolder(path, name))) {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, m_ftpClient.getReplyString());
					}
				}
			}
			return m_ftpClient.removeDirectory(path);
		} else {
			if ( !m_ftpClient.removeDirectory(path)) {
				mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, m_ftpClient.getReplyString());
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Removes a folder. SMB and local only remove empty folders and report a "not empty" message
	 * otherwise, while FTP removes the whole tree. Dropbox calls the agent and returns false.
	 */
	public boolean removeFolder() {
		boolean result=false;
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				
				try {
					m_smbFiles=m_smbFile.listFiles();
					if ( m_smbFiles.length > 0 ) {
						result=false;
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, "Not a empty folder!");
						break;
					}
					
					try {
						m_smbFile.delete();
						result = true;
					} catch (SmbException e) {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
						if ( e.getMessage().equalsIgnoreCase("access is denied.") ) {
							mError.setStatus(CommonError.Status.STATUS_AUTH_REQUIRE);
						} else {
							mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
						}
						e.printStackTrace();
					}
					
				} catch (SmbException e) {
					mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
					String errorMsg = e.getMessage();
					
					if (errorMsg.equals("Access is denied.")) {
						mError.setStatus(CommonError.Status.STATUS_AUTH_REQUIRE, e.getMessage());
					} else if ( errorMsg.equals("The system cannot find the path specified.") ) {
						;
					} else {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, e.getMessage());
					}
					e.printStackTrace();
				}
			}
			break;
		case ACCOUNT_FTP:
			if ( m_ftpClient != null ) {
				String path=mCurrentElement.path;
				// Cuts path from its first '/', so "/pub/a" stays as it is; the path has to
				// contain a slash, since indexOf gives -1 otherwise and substring throws.
				String dir = path.substring(path.indexOf('/'), path.length());
				try {
					// A path that is gone, such as a moved source that deleteFile has already
					// removed, counts as removed, as a missing local folder does.
					if ( !isftpFileExist(dir) && !isFtpDirExist(dir) )
						result = true;
					else
						result = removeDirectory(dir, true);
				} catch (FTPConnectionClosedException e) {
					mError.setStatus(CommonError.Status.STATUS_CONNECTION_EXCEPTION, e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
                case ACCOUNT_DROPBOX:
                    if (mDropboxAgent != null) 
                        mDropboxAgent.deleteFolder(mCurrentElement.path);
                break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				// list() gives null when the path is not a folder or cannot be read, which counts
				// as already removed.
				String []file=m_fdFile.list();
				if (file == null ) {
					result = true;
					break;
				} else {
					if (file.length>0) {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, "Not empty folder!");
						break;
					}
				}
				result=m_fdFile.delete();
				if (!result) {
					if (!m_fdFile.canWrite()) {
						mError.setStatus(CommonError.Status.STATUS_RDONLY_DEL);
					} else {
						mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, "Unkown Error!!");
					}
				}
			}
			break;
		}
		return result;
	}
	
	/**
	 * True for any non-empty listing of FileName, so a folder with entries counts too; an empty
	 * listing, as for an empty folder, gives false.
	 */
	private boolean isftpFileExist( String FileName ) {
		boolean result=false;
		
		try {
			FTPFile[] arrFiles = m_ftpClient.listFiles(UTF8toISO(FileName));
			if(arrFiles.length<1)
				result = false;
			else 
				result = true;
		} catch (FTPConnectionClosedException e ) {
			mError.setStatus(CommonError.Status.STATUS_FTP_CONN_CLOSED, e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Renames to newName, a full path or URL. FTP renames oldName on the server; SMB and local
	 * rename this instance's entry and ignore oldName. An existing target of any kind gives
	 * STATUS_FOLDER_EXIST and false.
	 */
	public boolean rename(String oldName, String newName){
		boolean result=false;
		
		switch(m_Style){
		case ACCOUNT_SAMBA:
			if ( m_smbFile != null ) {
				try {
					SmbFile fdNew = null;
					if ( m_Authentication != null )
						fdNew = new SmbFile(newName, m_Authentication);
					else 
						fdNew = new SmbFile(newName);
					try {
						if ( fdNew.exists() ) {
							mError.setStatus(CommonError.Status.STATUS_FOLDER_EXIST);
							break;
						}
						m_smbFile.renameTo(fdNew);
						result=true;
					} catch (SmbException e1) {
						String errorMsg = e1.getMessage();
						if (errorMsg.equals("0xC00000A2") || errorMsg.equals("Access is denied.")) {
							mError.setStatus(CommonError.Status.STATUS_RDONLY_RENAME, errorMsg);
						} else {
							mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW, errorMsg);
						}
						e1.printStackTrace();
					}
				} catch (IOException e) {
					mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		case ACCOUNT_FTP:
			if ( m_ftpClient != null ) {
				try {
					if(isftpFileExist(newName)) {
						mError.setStatus(CommonError.Status.STATUS_FOLDER_EXIST);
						break;
					}
					result = m_ftpClient.rename(UTF8toISO(oldName), UTF8toISO(newName));
					if (!result) {
						if( m_ftpClient.getReplyCode()==550) {
							mError.setStatus(CommonError.Status.STATUS_RDONLY_RENAME);
						} else {
							mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
						}
					} else {
						mError.setStatus(CommonError.Status.STATUS_OK);
						result=true;
					}
				} catch (FTPConnectionClosedException e ) {
					mError.setStatus(CommonError.Status.STATUS_FTP_CONN_CLOSED, e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					mError.setStatus(CommonError.Status.STATUS_IO_EXCEPTION, e.getMessage());
					e.printStackTrace();
				}
			}
			break;
		case ACCOUNT_LOCAL:
			if ( m_fdFile != null ) {
				File fdNew=new File(newName);
				if ( !fdNew.exists() ) {
					result=m_fdFile.renameTo(fdNew);
					if (!result) {
						if (!fdNew.canWrite()) {
							mError.setStatus(CommonError.Status.STATUS_RDONLY_RENAME);
						} else {
							mError.setStatus(CommonError.Status.STATUS_ERROR_UNKNOW);
						}
					}
				} else {
					mError.setStatus(CommonError.Status.STATUS_FOLDER_EXIST);
					result = false;
				}
			}
			break;
		}
		
		return result;
	} 
	
	/**
	 * Re-encodes a path for the FTP control channel: the string's bytes in the platform default
	 * charset, UTF-8 on Android, are read back one char per byte as ISO-8859-1. "é" becomes two
	 * chars, which the default control encoding writes out as the same two bytes.
	 */
	private String UTF8toISO(String string){
		try {
			string = new String(string.getBytes(), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return string;
	}
	
	/**
	 * Reverse of UTF8toISO: ISO-8859-1 chars back to bytes, decoded as UTF-8; null if a charset is
	 * missing.
	 */
	private String ISOtoUTF8(String string){
		String value = null;
		try {
			byte[] ptext = string.getBytes("ISO-8859-1");
			value = new String(ptext, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * Reads the final reply of a transfer on the shared FTP client; it belongs after a stream from
	 * retrieveFileStream has been read and closed.
	 */
	public void reflash(){
		if ( m_Style == AccountType.ACCOUNT_FTP ) {
			if ( m_ftpClient != null ) {
				try {
					m_ftpClient.completePendingCommand();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Case-sensitive substring test: a non-empty filename is checked first, then a non-empty
	 * extension, and both empty match everything. Example: "song.mp3" with filename "" and
	 * extension ".mp3" matches.
	 */
	private boolean compareFileName( String target, String filename, String extension ) {
		boolean result = false;
		
		if ( target == null )
			target = "";
		if (filename == null )
			filename="";
		if (extension == null)
			extension="";
		
		if ( filename.length()>0 && target.indexOf(filename)>=0 ) {
			result = true;
		} else if (extension.length()>0 && target.indexOf(extension)>=0 ) {
			result = true;
		} else if ( filename.length()==0 && extension.length()==0 ) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Resets breaker and searches from level 0; recursive is the level limit, 0 or less for none.
	 */
	public int CommonSearch(ArrayList<UniversalElement> resultList, 
			String filename, 
			String extension,
			int recursive,
			OperationBreaker breaker 
			) {
			
		breaker.reset();		
		return Search(resultList, filename, extension, recursive, breaker);
	}
	
	public int Search(ArrayList<UniversalElement> resultList, 
			String filename, 
			String extension,
			int recursiveMax,
			OperationBreaker breaker ) {

		return search(resultList, filename, extension, 0, recursiveMax, breaker);
	}
	
	/**
	 * Adds a duplicate of the current element for each match under this folder, with its type,
	 * path and name, and descends into every folder whether or not its name matched. Returns the
	 * matches added in this subtree. Stops when resultList is null, the breaker is interrupted or
	 * the level limit is reached; breaker must be non-null. Dropbox folders give 0.
	 */
	public int search(ArrayList<UniversalElement> resultList, 
			String filename, 
			String extension,
			int recursive,
			int recursiveMax,
			OperationBreaker breaker) {
		int lReturn=0;
		
		if ( resultList == null || breaker.mInterrupt )
			return lReturn;
		// recursiveMax of 0 or less means no limit.
		if ( recursiveMax > 0 && recursive >= recursiveMax ) 
			return lReturn;
		
		if ( filename == null )
			filename = "";
		if ( extension == null )
			extension = "";
		
		if ( isDirectory() ) {
			switch( m_Style ) {
			case ACCOUNT_SAMBA:
				try {
					SmbFile []smbList = m_smbFile.listFiles();
					if ( smbList == null )
						break;
					for(int i=0; i<smbList.length&&!breaker.mInterrupt; i++) {
						String szItemName;
						UniversalElement item;
						if ( smbList[i].isDirectory() ) {
							szItemName="";
							szItemName = smbList[i].getName();
							if ( compareFileName(szItemName, filename, extension) ) {
								item = mCurrentElement.duplicate();
								item.type = ElementType.TYPE_FOLDER;
								item.path = smbList[i].getPath();
								item.name = szItemName;
								resultList.add(item);
								lReturn++;
							}
							UniversalElement temp = mCurrentElement.duplicate(smbList[i].getPath());
							CommonFile nextFolder = new CommonFile(temp);
							lReturn += nextFolder.search(resultList, filename, extension, recursive+1, recursiveMax, breaker);
						} else if ( smbList[i].isFile() ) {
							szItemName="";
							szItemName = smbList[i].getName();
							if ( compareFileName(szItemName, filename, extension) ) {
								item = mCurrentElement.duplicate();
								item.type = ElementType.TYPE_FILE;
								item.path = smbList[i].getPath();
								item.name = szItemName;
								resultList.add(item);
								lReturn++;
							}
						}
						if ( breaker.mInterrupt )
							break;
					}
				} catch (SmbException e) {
					e.printStackTrace();
				}
				break;
			case ACCOUNT_FTP:
				try {
					 String sztmpURL = UTF8toISO(mCurrentElement.path+"/");
					 FTPFile[] ftpFiles = m_ftpClient.listFiles(sztmpURL);
					 if ( ftpFiles == null )
						 break;
					 for( int i=0; i<ftpFiles.length; i++ ) {
						 String szItemName="";
						 UniversalElement item;
						 String newFolder = appendSubFolder(mCurrentElement.path, ftpFiles[i].getName());
						 if ( ftpFiles[i].isDirectory() ) {
							 szItemName=ftpFiles[i].getName();
							 if ( compareFileName(szItemName, filename, extension) ) {
								 item = mCurrentElement.duplicate();
								 item.type = ElementType.TYPE_FOLDER;
								 item.path = newFolder;
								 item.name = szItemName;
								 resultList.add(item);
								 lReturn++;
							 }
							 UniversalElement temp = mCurrentElement.duplicate();
							 temp.path = newFolder;
							 CommonFile nextFolder = new CommonFile(temp);
							 lReturn += nextFolder.search(resultList, filename, extension, recursive+1, recursiveMax, breaker);
						 } else if ( ftpFiles[i].isFile() ) {
							 szItemName=ftpFiles[i].getName();
							 if ( compareFileName(szItemName, filename, extension) ) {
								 item = mCurrentElement.duplicate();
								 item.type = ElementType.TYPE_FILE;
								 item.path = newFolder;
								 item.name = szItemName;
								 resultList.add(item);
								 lReturn++;
							 }
						 }
						 if ( breaker.mInterrupt )
							 break;
					 }
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
                    case ACCOUNT_DROPBOX:
                        if ( mDropboxAgent!= null ) {
                        }
                        break;
			case ACCOUNT_LOCAL:
				File list[] = m_fdFile.listFiles();
				if (list == null )
					break;
				for(int i=0; i<list.length; i++) {
					String szItemName;
					UniversalElement item;
					if ( list[i].isDirectory() ) {
						szItemName="";
						szItemName = list[i].getName();
						if ( compareFileName(szItemName, filename, extension) ) {
							item = mCurrentElement.duplicate();
							item.type = ElementType.TYPE_FOLDER;
							item.path = list[i].getPath();
							item.name = szItemName;
							resultList.add(item);
							lReturn++;
						}
						String newFolder = appendSubFolder(getPath(), list[i].getName());
						UniversalElement temp = mCurrentElement.duplicate(newFolder);
						CommonFile nextFolder = new CommonFile(temp);
						lReturn += nextFolder.search(resultList, filename, extension, recursive+1, recursiveMax, breaker);
					} else if ( list[i].isFile() ) {
						szItemName="";
						szItemName = list[i].getName();
						if ( compareFileName(szItemName, filename, extension) ) {
							item = mCurrentElement.duplicate();
							item.type = ElementType.TYPE_FILE;
							item.path = list[i].getPath();
							item.name = szItemName;
							resultList.add(item);
							lReturn++;
						}
					}
					if ( breaker.mInterrupt )
						break;
				}
				break;
			}
		} else if (isFile()) {
			lReturn = 0;
		}
		
		return lReturn;
	}
	
	/**
	 * Picks a thumbnail category from the text after the last dot in the whole path, compared
	 * lower-case: "/sd/a.MP4" gives THUMB_VIDEO. A dot in a folder name with no extension after it
	 * yields a suffix like ".2/file" that matches nothing.
	 */
	public static THUMB_TYPE getMediaType(UniversalElement element) {
		THUMB_TYPE result=THUMB_TYPE.THUMB_UNSUPPORT;
		
		int nDot = element.path.lastIndexOf(".");
		if ( nDot>=0 ) {
			String szExtension = element.path.substring(nDot);
			// Suffixes shorter than four characters, dot included, are skipped, so ".jpg"
			// qualifies and ".js" does not.
			if (szExtension != null && szExtension.length()>3) { // .jpg .png
				String szExtensionLower = szExtension.toLowerCase();
				if (szExtensionLower.equals(".jpg")) {
					result = THUMB_TYPE.THUMB_PHOTO;
				} else if (szExtensionLower.equals(".png")) {
					result = THUMB_TYPE.THUMB_PHOTO;
				} else if (szExtensionLower.equals(".jpeg")) {
					result = THUMB_TYPE.THUMB_PHOTO;
				} else if (szExtensionLower.equals(".avi")) {
					result = THUMB_TYPE.THUMB_VIDEO;
				} else if (szExtensionLower.equals(".mp4")) {
					result = THUMB_TYPE.THUMB_VIDEO;
				} else if (szExtensionLower.equals(".3gp")) {
					result = THUMB_TYPE.THUMB_VIDEO;
				} else if (szExtensionLower.equals(".mp3")) {
					result = THUMB_TYPE.THUMB_AUDIO;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Opens a GET request to url and returns the response body stream, or null after logging any
	 * exception; the caller closes the stream.
	 */
	public static InputStream getHttpInputStream(String url) {
		InputStream myInputStream=null;
		try {
				URL urlThumb = new URL(url);
				HttpURLConnection conn=(HttpURLConnection)urlThumb.openConnection();
				conn.setRequestMethod("GET");
				myInputStream = conn.getInputStream();
		} catch(Exception e) {
			
			Log.d("PluginService CommonFile", e.getMessage());
		}
		
		return myInputStream;
	}
}
