/*
 * Carries the outcome of an operation: a Status code plus an optional message and a list of string
 * arguments. Every setter replaces the whole state at once, clearing earlier arguments and
 * dropping null ones, and setStatus(CommonError) copies another instance through getArgs. As a
 * Parcelable it sends only the status name across a Parcel, so an instance read back has an empty
 * message and no arguments.
 */
package valrevio.fileexplorer.zeroservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CommonError implements Parcelable  {

	/**
	 * Parcels carry the constant's name and rebuild it with valueOf, so renaming a constant breaks
	 * reading parcels written under the old name, while reordering constants does not.
	 */
	public static enum Status{
		STATUS_OK,
		STATUS_OPEN_FAILURE,
		STATUS_AUTH_REQUIRE,
		STATUS_AUTH_FAILURE,
		STATUS_SOCKET_EXCEPTION,
		STATUS_IO_EXCEPTION,
		STATUS_ERROR_UNKNOW,
		STATUS_CONNECTION_EXCEPTION,
		STATUS_CREATE_FOLDER_FAILURE,
		STATUS_FILE_NOT_FOUND,
		STATUS_FTP_PATH_FAILURE,
		STATUS_ACCESS_DEINED,
		STATUS_FOLDER_EXIST,
		STATUS_FTP_CONN_ERROR,
		STATUS_FTP_OP_ERROR,
		STATUS_FTP_SERVICE_NOT_AVAILABLE,
		STATUS_FOLDER_ILLEGAL_CHAR,
		STATUS_FOLDER_EMPTY,
		STATUS_FTP_CONN_CLOSED,
		STATUS_UNKNOWN_HOST,
		STATUS_RECURSIVE_OVER,
		STATUS_DEST_EXIST,
		STATUS_RDONLY_DEL,
		STATUS_RDONLY_ADD,
		STATUS_RDONLY_RENAME,
		STATUS_RDONLY_COPY,
		STATUS_INTERRUPT_COPY,
		STATUS_COPY_INTERRUPT,
		STATUS_DLNA_ENUMLATE_TIMEOUT,
		
		//Please add new item at here!
	}
	
	/**
	 * A new or parcel-built instance starts as STATUS_OK with an empty message and an empty
	 * argument list.
	 */
	private CommonError.Status mError = CommonError.Status.STATUS_OK;
	private String mErrorMsg = "";
	private ArrayList<String> mErrorArgs = new ArrayList<String>();
	/**
	 * Scratch array rebuilt by each getArgs call; it stays null while there are no arguments.
	 */
	private String[] mArgs = null;
	
	public CommonError(){
		mError = CommonError.Status.STATUS_OK;
		mErrorMsg = "";
	}

	/**
	 * Reads only the status name written by writeToParcel, so the message and argument list keep
	 * their field defaults; an unknown name makes valueOf throw IllegalArgumentException.
	 */
	public CommonError(Parcel pl) {
		String sType = pl.readString();
		mError = CommonError.Status.valueOf(sType);
	}

	/**
	 * A null or empty message becomes the empty string, and null entries in args are skipped, so
	 * for [a, null, b] the stored list is [a, b].
	 */
	public void setStatusArgs(CommonError.Status error, String msg, ArrayList<String> args) {
		mError = error;
		if(msg != null && msg.length() >= 1){
			mErrorMsg = msg;
		}else{
			mErrorMsg = "";
		}
		mErrorArgs.clear();
		if(args != null && args.size() > 0){
			int nNum = args.size();
			for(int i = 0; i < nNum; i++){
				String temp = args.get(i);
				if(temp != null)
					mErrorArgs.add(temp);
			}
		}
	}

	/**
	 * Unlike the other setters, msg is stored as given, null included.
	 */
	public void setStatus(CommonError.Status error, String msg) {
		mError = error;
		mErrorMsg = msg;
		mErrorArgs.clear();
	}

	/**
	 * The message is reset to empty, and each non-null argument is copied into a new String.
	 */
	public void setStatus(CommonError.Status error, String... args) {
		mError = error;
		mErrorMsg = "";
		mErrorArgs.clear();
		if(args != null && args.length > 0){
			int nNum = args.length;
			for(int i = 0; i < nNum; i++){
				if(args[i] != null){
					String temp = new String(args[i]);
					if(temp != null)
						mErrorArgs.add(temp);
				}
			}
		}
	}
	
	public void setStatusArgs(CommonError.Status error, String msg, String... args) {
		mError = error;
		if(msg != null && msg.length() >= 1){
			mErrorMsg = msg;
		}else{
			mErrorMsg = "";
		}
		mErrorArgs.clear();
		if(args != null && args.length > 0){
			int nNum = args.length;
			for(int i = 0; i < nNum; i++){
				if(args[i] != null){
					String temp = new String(args[i]);
					if(temp != null)
						mErrorArgs.add(temp);
				}
			}
		}
	}

	/**
	 * getArgs returns null when the source has no arguments, which setStatusArgs treats as an
	 * empty list, so the copy ends with the same status, message and arguments.
	 */
	public void setStatus(CommonError error) {
		setStatusArgs(error.getStatus(), error.getMessage(), error.getArgs());
	}

	public void setStatus(CommonError.Status errorStatus) {
		setStatus(errorStatus, "");
	}
	
	public int getNumArgs(){
		int result = 0;
		if(mErrorArgs != null && mErrorArgs.size() > 0){
			result = mErrorArgs.size();
		}
		return result;
	}
	
	/**
	 * index must be below getNumArgs; on an empty list the empty string comes back whatever the
	 * index.
	 */
	public String getArg(int index){
		String result = "";
		if(mErrorArgs != null && mErrorArgs.size() > 0){
			result = new String(mErrorArgs.get(index));
		}
		return result;
	}

	public CommonError.Status getStatus() {
		return mError;
	}

	public String getMessage() {
		return mErrorMsg;
	}
	
	/**
	 * Returns the live list, so changes made by the caller alter this error.
	 */
	public ArrayList<String> getArgList(){
		return mErrorArgs;
	}
	
	/**
	 * Builds a new array of copies on each call, and returns null rather than an empty array when
	 * there are no arguments.
	 */
	public String[] getArgs(){
		mArgs = null;
		if(mErrorArgs != null && mErrorArgs.size() > 0){
			int nNum = mErrorArgs.size();
			mArgs = new String[nNum];
			for(int i = 0; i < nNum; i++){
				mArgs[i] = new String(mErrorArgs.get(i));
			}
		}
		
		return mArgs;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only the status name is written; the Parcel constructor reads it back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		String sStatus = mError.toString();
		dest.writeString(sStatus);
	}
	
	public static final Parcelable.Creator<CommonError> CREATOR = new Parcelable.Creator<CommonError>(){

		@Override
		public CommonError[] newArray(int size) {
			return new CommonError[size];
		}

		@Override
		public CommonError createFromParcel(Parcel source) {
			return new CommonError(source);
		}
	};
	
	private String statusMsg(Status status){
		String result = "";
		switch(status){
			case STATUS_OK:
				result = "";
				break;
			default:
				break;
		}

		return result;
	}

}
