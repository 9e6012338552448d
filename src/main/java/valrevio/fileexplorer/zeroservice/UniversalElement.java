/*
 * Describes one browsable entry, which may be a local or remote file or folder, a network share, a
 * service account or a DLNA server. It carries its name, path, size, attribute bits, an entry
 * type, and connection strings whose scheme prefix selects how the path is shown. Optional DLNA
 * and account blocks are marked by two flag ints, and those flags decide what the copy constructor
 * and the Parcel format carry. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them. Other helpers build a display URL, take the last path component, and
 * test field-by-field equality.
 */
package valrevio.fileexplorer.zeroservice;

import android.os.Parcel;
import android.os.Parcelable;

public class UniversalElement implements Parcelable {
	public enum ElementType {
		TYPE_SMB_WORKGROUP,
		TYPE_SMB_SERVER,
		TYPE_SMB_SHARE,
		TYPE_SMB_PRINTER,
		TYPE_SMB_PIPE,
		TYPE_SMB_COMM ,
		TYPE_FOLDER, 
		TYPE_FILE, 
		TYPE_FTP_ACCOUNT,
		TYPE_DROPBOX_ACCOUNT,
		TYPE_SAMBA_ACCOUNT,
		TYPE_DLNA_DMS,
		TYPE_UNKNOW		
	};

	public String 			name = "";
	public String			szModified = "";
	/**
	 * Bit mask of the Attr flags; for example 3 means read and write.
	 */
	public int  			nAttribute = 0;
	public ElementType  	type = ElementType.TYPE_UNKNOW;
	/**
	 * Also reused as a plain byte counter by the transfer code.
	 */
	public long     		nSize = 0;
	public int     		nCount = 0;
	static public final int AttrRead  = 1;
	static public final int AttrWrite = 2;
	static public final int AttrHide  = 4;

	/**
	 * Scheme prefixes matched case-insensitively against szAccountType by getAccountType and
	 * getDisplayURL.
	 */
	public final static String type_local = "//";
	public final static String type_ftp = "ftp://";
	public final static String type_samba = "smb://";
	public final static String type_dropbox = "dropbox://";
	public final static String type_zip = "zip://";
	public final static String type_rar = "rar://";
	public final static String type_dlna = "dlna://";
	

	
	public final static int   CopyStyleNormal = 0;
	public final static int   CopyStyleForce = 1;
	public final static int   CopyStyleFake = 2;
	
	public String   		path = "";

	public String     		szAccountType = "";
	public String     		szAccountAddress = "";
	public String     		szAccountPassword = "";
	public String     		szAccountUser = "";
	public String     		szAccountPort = "";
	public String     		szAccountEncode = "";
	public String     		szAccountDomain = "";

	static public class DLNAInfo {
		public String 			Duration						= "";
		public String 			Creator						= "";
		public String 			Bitrate						= "";
		public String 			bitPerSample				= "";
		public String 			AudioChannels				= "";
		public String 			Resolution					= "";
		public String 			ColorDepth					= "";
		public String 			Icon					= "";
	};
	
	static public class Account {
		public String     		domain = "";
		public String     		type = "";
		public String     		address = "";
		public String     		password = "";
		public String     		user = "";
		public String     		port = "";
		public String     		encode = "";
	};
	/**
	 * A value above 0 means the block is written to and read from a Parcel; the object alone is
	 * not enough.
	 */
	public int     			nDLNAInfoExist = 0;
	public DLNAInfo			mDLNAInfo = null;
	public int     			nAccountExist = 0;
	public Account			mAccount = null;

	/**
	 * These create the object without setting its flag, so the block is neither copied nor
	 * parceled until the flag is set.
	 */
	public void dummyDLNAInfo(){ mDLNAInfo = new DLNAInfo();}
	public void dummyAccountInfo(){ mAccount = new Account();}
	
	public static final Parcelable.Creator<UniversalElement> CREATOR 
    	= new Parcelable.Creator<UniversalElement>() {
    	public UniversalElement[] newArray(int size) {
    		return new UniversalElement[size];
    	}

		@Override
		public UniversalElement createFromParcel(Parcel source) {
			return new UniversalElement(source);
		}
	};
	
    public UniversalElement () {
    	
    }
    
    public UniversalElement (String pl_name, String pl_path, 
    		String pl_modified, int pl_attribute, long pl_size, String pl_type) {
    	
    	name = pl_name;
    	path = pl_path;
    	szModified = pl_modified;
    	nAttribute = pl_attribute;
    	nSize = pl_size;
    	// valueOf needs the exact constant name, such as "TYPE_FILE"; any other string throws
    	// IllegalArgumentException.
    	type = ElementType.valueOf(pl_type);
    	
    }

    
    public static enum AccountType {
    	ACCOUNT_FTP,
    	ACCOUNT_SAMBA,
    	ACCOUNT_LOCAL,
    	ACCOUNT_DROPBOX,
    	ACCOUNT_DLNA
    }
    
    public UniversalElement (Parcel pl) {
    	name = pl.readString();
    	path = pl.readString();
    	szModified = pl.readString();
    	nAttribute = pl.readInt();
    	nSize = pl.readLong();
    	nCount = pl.readInt();
    	// Reverses writeToParcel, which writes the enum's name through toString.
    	type = ElementType.valueOf(pl.readString());

    	szAccountType = pl.readString();
     	szAccountAddress = pl.readString();
     	szAccountPassword = pl.readString();
     	szAccountUser = pl.readString();
     	szAccountPort = pl.readString();
     	szAccountEncode = pl.readString();
    	szAccountDomain = pl.readString();
     	
     	// Both flags precede both optional blocks, matching the write order.
     	nDLNAInfoExist = pl.readInt();
     	nAccountExist = pl.readInt();
     	if(nDLNAInfoExist>0) {
     		mDLNAInfo = new DLNAInfo();
     		mDLNAInfo.Duration = pl.readString();
     		mDLNAInfo.Creator = pl.readString();
     		mDLNAInfo.Bitrate = pl.readString();
     		mDLNAInfo.bitPerSample = pl.readString();
     		mDLNAInfo.AudioChannels = pl.readString();
     		mDLNAInfo.Resolution = pl.readString();
     		mDLNAInfo.ColorDepth = pl.readString();
     		mDLNAInfo.Icon = pl.readString();
     	}
     	if(nAccountExist>0) {
     		mAccount = new Account();
     		// Account strings come in the order domain, address, user, encode, password, port,
     		// type, the same order writeToParcel uses.
     		mAccount.domain = pl.readString();
     		mAccount.address = pl.readString();
     		mAccount.user = pl.readString();
     		mAccount.encode = pl.readString();
     		mAccount.password = pl.readString();
     		mAccount.port = pl.readString();
     		mAccount.type = pl.readString();
     	}
    }
    
    public UniversalElement (String pl_name, String pl_path, 
    		String pl_modified, int pl_attribute, long pl_size,String pl_type, String AccountType) {
    	

    	name = pl_name;
    	path = pl_path;
    	szModified = pl_modified;
    	
    	nAttribute = pl_attribute;
    	nSize = pl_size;
    	type = ElementType.valueOf(pl_type);
    	szAccountType = AccountType;

    }
    
    /**
     * Strings are shared, DLNA fields are copied one by one, and account fields get new String
     * copies. A block whose flag is set but whose object is null is dropped, and its flag stays 0.
     */
    public UniversalElement (UniversalElement element) {
    	name = element.name;
    	path = element.path;
    	szModified = element.szModified;
    	nAttribute = element.nAttribute;
    	nSize = element.nSize;
    	nCount = element.nCount;
    	type = element.type;

    	szAccountType = element.szAccountType;
     	szAccountAddress = element.szAccountAddress;
     	szAccountPassword = element.szAccountPassword;
     	szAccountUser = element.szAccountUser;
     	szAccountPort = element.szAccountPort;
     	szAccountEncode = element.szAccountEncode;
    	szAccountDomain = element.szAccountDomain;
    	
     	if((element.nDLNAInfoExist>0)&&(element.mDLNAInfo!=null)) {
     		nDLNAInfoExist = 1;
     		mDLNAInfo = new DLNAInfo();
     		mDLNAInfo.Duration = element.mDLNAInfo.Duration;
     		mDLNAInfo.Creator = element.mDLNAInfo.Creator;
     		mDLNAInfo.Bitrate = element.mDLNAInfo.Bitrate;
     		mDLNAInfo.bitPerSample = element.mDLNAInfo.bitPerSample;
     		mDLNAInfo.AudioChannels = element.mDLNAInfo.AudioChannels;
     		mDLNAInfo.Resolution = element.mDLNAInfo.Resolution;
     		mDLNAInfo.ColorDepth = element.mDLNAInfo.ColorDepth;
     		mDLNAInfo.Icon = element.mDLNAInfo.Icon;
     	}
     	if((element.nAccountExist>0)&&(element.mAccount!=null)) {
     		nAccountExist = 1;
     		mAccount = new Account();
     		mAccount.domain = new String(element.mAccount.domain);
     		mAccount.address = new String(element.mAccount.address);
     		mAccount.user = new String(element.mAccount.user);
     		mAccount.encode = new String(element.mAccount.encode);
     		mAccount.password = new String(element.mAccount.password);
     		mAccount.port = new String(element.mAccount.port);
     		mAccount.type = new String(element.mAccount.type);
     	}
    }
    
    public UniversalElement duplicate(String newPath) {
    	UniversalElement temp = new UniversalElement(this);
    	
    	// A null or empty newPath keeps the source path.
    	if((newPath!=null)&&(newPath.length()>0)) 
    		temp.path = newPath;
    	
    	return temp;
    }
    
    public UniversalElement duplicate() {
    	return duplicate(null);
    }
    
    /**
     * Marks the account block present and changes only its type, keeping any other account fields.
     */
    public void setAccountType(String accountType) {
    	nAccountExist = 1;
    	if(mAccount == null)
    		mAccount = new Account();
    	mAccount.type = new String(accountType);
    }
    
    public String getDisplayURL() {
    	String outString;
    	if((path==null)||(path.length()<1)) {
    		return szAccountType + szAccountAddress + "/";
    	}
    	
    	// An empty szAccountType matches at index 0, so the path is returned unchanged.
    	if(path.indexOf(szAccountType)==0) {
    		outString = path;
    	}else if(path.indexOf(szAccountAddress)==0) {
    		if(szAccountType.equalsIgnoreCase(type_local)) {
    			outString = path;
    		}else {
    			outString =  szAccountType + path;
    		}
    	}else if(szAccountType.equalsIgnoreCase(type_local)) {
    		outString = path;
		}else if(path.indexOf("/")==0){
			outString = szAccountType + szAccountAddress + path;
		}else {
    		outString = szAccountType + szAccountAddress + "/" + path;
    	}

    	return outString;
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(path);
		dest.writeString(szModified);
		dest.writeInt(nAttribute);
		dest.writeLong(nSize);
		dest.writeInt(nCount);
		dest.writeString(type.toString());

		dest.writeString(szAccountType);
		dest.writeString(szAccountAddress);
		dest.writeString(szAccountPassword);
		dest.writeString(szAccountUser);
		dest.writeString(szAccountPort);
		dest.writeString(szAccountEncode);
		dest.writeString(szAccountDomain);
		
		dest.writeInt(nDLNAInfoExist);
		dest.writeInt(nAccountExist);
		
		// A set flag with no object writes empty defaults, keeping the stream aligned with the
		// reader; this also creates the object on this instance.
		if(nDLNAInfoExist>0) {
			if(mDLNAInfo == null) {
				mDLNAInfo = new DLNAInfo();
			}

			dest.writeString(mDLNAInfo.Duration );
			dest.writeString(mDLNAInfo.Creator );
			dest.writeString(mDLNAInfo.Bitrate );
			dest.writeString(mDLNAInfo.bitPerSample );
			dest.writeString(mDLNAInfo.AudioChannels );
			dest.writeString(mDLNAInfo.Resolution );
			dest.writeString(mDLNAInfo.ColorDepth );
			dest.writeString(mDLNAInfo.Icon );
		}
		if(nAccountExist>0) {
			if(mAccount == null) {
				mAccount = new Account();
			}

			dest.writeString(mAccount.domain);
			dest.writeString(mAccount.address);
			dest.writeString(mAccount.user);
			dest.writeString(mAccount.encode);
			dest.writeString(mAccount.password);
			dest.writeString(mAccount.port);
			dest.writeString(mAccount.type);
		}
	}
	
	/**
	 * Any unmatched prefix, including an empty one or the zip and rar prefixes, yields
	 * ACCOUNT_LOCAL.
	 */
	public AccountType getAccountType() {
		AccountType at = AccountType.ACCOUNT_LOCAL;
		
		if(szAccountType.equalsIgnoreCase(type_local)){
			at = AccountType.ACCOUNT_LOCAL;
		} else if(szAccountType.equalsIgnoreCase(type_ftp)){
			at = AccountType.ACCOUNT_FTP;
		} else if(szAccountType.equalsIgnoreCase(type_samba)){
			at = AccountType.ACCOUNT_SAMBA;
		} else if(szAccountType.equalsIgnoreCase(type_dropbox)){
			at = AccountType.ACCOUNT_DROPBOX;
		} else if(szAccountType.equalsIgnoreCase(type_dlna)){
			at = AccountType.ACCOUNT_DLNA;
		}
		
		return at;
	}
	
	/**
	 * The two flags keep their values, so a later writeToParcel writes empty default blocks for
	 * them.
	 */
	public void clean() {
		name = "";
		path = "";
		szModified = "";
		nAttribute = 0;
		nSize = 0;
		nCount = 0;
		type = ElementType.TYPE_UNKNOW;

		szAccountType = "";
	 	szAccountAddress = "";
	 	szAccountPassword = "";
	 	szAccountUser = "";
	 	szAccountPort = "";
	 	szAccountEncode = "";
		szAccountDomain = "";

		if(mDLNAInfo != null){
			mDLNAInfo = null;
		}
		
		if(mAccount != null){
			mAccount = null;
		}
	}
	/**
	 * Null-safe equality: two nulls match, and exactly one null does not.
	 */
	public boolean compare(String str1, String str2) {
		boolean bRet = false;
		
		if(str1==str2) {
			bRet=true;
		} else if((str1!=null)&&(str2!=null)) {
			if(str1.equals(str2)) {
				bRet = true;
			}
		}
			
		return bRet; 
	}
	/**
	 * Returns true only when every listed field matches; the DLNA and account blocks and their
	 * flags are not compared.
	 */
	public boolean compare(UniversalElement unElement) {
		boolean bRet = false;
		
		do {
			if(unElement==null)
				break;
	
			if(type != unElement.type)
				break;
			if(compare(path, unElement.path)==false)
				break;	//path
			if(compare(name, unElement.name)==false)
				break;	//name
			if(nAttribute != unElement.nAttribute)
				break;	//atribute
			if(nSize != unElement.nSize)
				break;	//nSize
			if(nCount != unElement.nCount)
				break;	//nCount
			if(compare(szModified, unElement.szModified)==false)
				break;	//last modified
			if(compare(szAccountType, unElement.szAccountType)==false)
				break;	//account type
			if(compare(szAccountAddress, unElement.szAccountAddress)==false)
				break;	//address
			if(compare(szAccountPassword, unElement.szAccountPassword)==false)
				break;	//password
			if(compare(szAccountUser, unElement.szAccountUser)==false)
				break;	//user
			if(compare(szAccountPort, unElement.szAccountPort)==false)
				break;	//port
			if(compare(szAccountEncode, unElement.szAccountEncode)==false)
				break;	//encode
			if(compare(szAccountDomain, unElement.szAccountDomain)==false)
				break;	//domain
			
			bRet = true;
		} while(false);
		
		return bRet;
	}
	
	/**
	 * Returns the last path component. For example "/a/b.txt" gives "b.txt", "/a/b/" gives "/b/"
	 * with both slashes, "/x" gives "x", "name" gives "name", "/" gives "/" and an empty path
	 * gives "".
	 */
	public String getPathName() {
		String pathName = "";
		String currentPath = path;
		int nLastFlash=-1;
		
		if((currentPath!=null)&&(currentPath.length()>0)) {
			nLastFlash = currentPath.lastIndexOf("/");
			if(nLastFlash>0)
			{
				if(nLastFlash==(currentPath.length()-1))
				{
					currentPath=currentPath.substring(0, nLastFlash);
					nLastFlash = currentPath.lastIndexOf("/");
					
					if(nLastFlash>=0)
						pathName = currentPath.substring(nLastFlash);
					else
						pathName = currentPath;
					
					pathName = pathName + "/";
				}
				else
					pathName = path.substring(nLastFlash+1);
			}
			else if(nLastFlash<0)
			{
				pathName = path;
			}
			else if(path.length()>1)
			{
				pathName=path.substring(1);
			}
			else
				pathName = path;
		}
		return pathName;
	}
	
	/**
	 * Unlike dummyDLNAInfo, this sets the flag and replaces any existing info with empty fields.
	 */
	public void initDLNAInfo() {
		nDLNAInfoExist = 1;
		mDLNAInfo = new DLNAInfo();
	}
}
