/*
 * Shows details of one element, or totals for the clipboard selection, as prompt text with an
 * optional icon. setParam supplies the file wrapper whose clipboard updateMultiInfos totals, and
 * registeService supplies the service that measures folders, so both must be set before the
 * matching update call. updateInfor and updateMultiInfos gather size and count, and updateInfo
 * formats them with attribute, date and media fields into labelled lines that updatePrompt writes
 * to the view. A recursive-over status from folder measuring is reported through the error manager
 * for one element and through a toast for a selection.
 */
package valrevio.fileexplorer.dialog;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import valrevio.fileexplorer.FileExplorerConnectiveActivity;
import valrevio.fileexplorer.R;
import valrevio.fileexplorer.ZeroErrorMessage;
import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.CommonError;
import valrevio.fileexplorer.zeroservice.ElementInfo;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.UniversalElement.DLNAInfo;
import valrevio.fileexplorer.zeroservice.UniversalElement.ElementType;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class InformationDialog extends ActionDialog
{
	/**
	 * Service that measures folders; it must be registered before a folder is shown, because
	 * updateInfor and updateMultiInfos call it without a null check.
	 */
	ZeroExplorerInterface m_Service = null;

	String m_CurrentPath = "";
	BaseFS m_FS = null;
	FileWraper mFileWraper = null;
	
	/**
	 * Receives the recursive-over error from updateInfor; when it is null that error is not shown.
	 */
	ZeroErrorMessage mErrorMgr = null;
	
	public InformationDialog(FileExplorerConnectiveActivity context
				, int layoutId
				, ZeroErrorMessage errMgr)
	{
		super(context, layoutId);
		
		mErrorMgr = errMgr;
	}
	
	public void registeService(ZeroExplorerInterface mZeroInterface)
	{
		m_Service = mZeroInterface;
	}
	
	@Override
	public boolean onOK()
	{
		return true;
	}
		
	@Override
	public boolean onCancel()
	{
		return false;
	}
	

	public void setParam(FileWraper wraper, BaseFS fs)
	{
		mFileWraper = wraper;
		m_FS = fs;
	}
	
	public void updatePrompt(String strPrompt)
	{
		TextView Prompt = (TextView) m_Dialog.findViewById(R.id.tv_Prompt);
		
		// A null prompt is shown as empty text rather than being passed to the view.
		if(strPrompt == null) strPrompt = "";
		
		if(Prompt != null)
			Prompt.setText(strPrompt);
	}
	
	public void updatePromptHTML(String strPrompt)
	{

		TextView Prompt = (TextView) m_Dialog.findViewById(R.id.tv_Prompt);
		
		if(strPrompt == null) strPrompt = "";

		// The prompt is parsed as HTML, so markup in the text renders as formatting instead of
		// appearing literally.
		if(Prompt != null)
			Prompt.setText(Html.fromHtml(strPrompt));
	}	
	public void setIcon(int resIcon)
	{
		ImageView iv = (ImageView) m_Dialog.findViewById(R.id.image_icon);
		
		if(iv != null)
		{
			// A zero or negative resource id hides the icon with INVISIBLE, which keeps its space
			// in the layout, unlike GONE.
			if(resIcon > 0)
				iv.setImageResource(resIcon);
			else
			{
				iv.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void updateMultiInfos()
	{
		// Accumulator whose name, count and size are filled from the clipboard items; its path is
		// passed on unchanged.
		UniversalElement totalElement = new UniversalElement();
		boolean bRecursiveOver = false;
		
		if(mFileWraper != null && mFileWraper.getClipBoardSize() > 0)
		{
			
			int nNum = mFileWraper.getClipBoardSize();
			totalElement.name = "Selected " + nNum + " items";
			for(int k=0; k<nNum; k++)
			{
				UniversalElement element = mFileWraper.getClipBoardItem(k);
				
				// A folder adds the count and size the service measures; a file adds one item and
				// its own size. For example, files of 10 and 30 bytes plus a folder holding 5
				// items of 100 bytes give count 7 and size 140. Items of any other type add
				// nothing.
				if(element.type == ElementType.TYPE_FOLDER)
				{
					ElementInfo eInfo = new ElementInfo();
					m_Service.getElementInfo(element, eInfo, null, 0);
					CommonError err = m_Service.getError();		
					// The status is read right after each folder's measurement, and once any
					// folder reports recursive-over the flag stays set for the toast below.
					if(err.getStatus() == CommonError.Status.STATUS_RECURSIVE_OVER)
					{
						bRecursiveOver = true;
					}
					
					if(eInfo != null)
					{
						totalElement.nCount += (int)eInfo.getCount();
						totalElement.nSize += eInfo.getSize();
					}
				}
				else if(element.type == ElementType.TYPE_FILE)
				{
					totalElement.nCount++;
					totalElement.nSize += element.nSize;
				}
				
			}
		}
		
		// Attribute and date are passed empty and media info as null, so those lines show only
		// their labels and no media block is added.
		updateInfo(totalElement.name, totalElement.path
					, totalElement.nSize, totalElement.nCount
					, "", "", null);
		
		if(bRecursiveOver)
		{
			// The message is read again from the service, so it reflects the last getElementInfo
			// call. An empty message produces no toast.
			String szErr = m_Service.getError().getMessage();
			if(szErr.length() > 0 && mContext != null)
				Toast.makeText(mContext, szErr, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Lines are built in a fixed order: name, path, size, count, attribute, modified, then media.
	 * Each line is a localized label, then the value, then a newline; size text comes from
	 * BaseFS.getSizeString.
	 */
	public void updateInfo(String szName, String szPath
			, long lSize, long lCount
			, String szAttribute, String szModified, DLNAInfo mediaInfo)
	{

		String szPrompt = mContext.getString(R.string.info_name) + szName + "\n";
		String szSize = mContext.getString(R.string.info_size)
							+ BaseFS.getSizeString(lSize) + "\n";
		String szAttr = mContext.getString(R.string.info_attribute) 
							+ szAttribute + "\n";
		String szAbPath = mContext.getString(R.string.info_path) 
							+ szPath + "\n";
		String szDate = mContext.getString(R.string.info_modified) 
							+ szModified 
							+ "\n";
		String szItems = mContext.getString(R.string.info_count)
							+ lCount + "\n";
		String szMediaInfo="";
		
		// A count below 1 drops the items line, which is how files, passed count 0, and empty
		// folders show no count.
		if(lCount < 1)
		{
			szItems = "";
		}
		
		// When media info is present, each of the seven fields gets a line, with (Unknow) used
		// when the value is null or empty.
		if(mediaInfo!=null){
			if(mediaInfo.AudioChannels != null && mediaInfo.AudioChannels.length()>0){
				szMediaInfo += mContext.getString(R.string.dlna_field_channels) + ": " + mediaInfo.AudioChannels + "\n";
			}else
				szMediaInfo += mContext.getString(R.string.dlna_field_channels) + ": " + "(Unknow)" + "\n";
			if(mediaInfo.bitPerSample != null && mediaInfo.bitPerSample.length()>0){
				szMediaInfo += mContext.getString(R.string.dlna_field_sampling) + ": " + mediaInfo.bitPerSample + "\n";
			}else
				szMediaInfo += mContext.getString(R.string.dlna_field_sampling) + ": " + "(Unknow)" + "\n";
			if(mediaInfo.Bitrate != null && mediaInfo.Bitrate.length()>0){
				szMediaInfo += mContext.getString(R.string.dlna_field_bitrate) + ": " + mediaInfo.Bitrate + "\n";
			}else
				szMediaInfo += mContext.getString(R.string.dlna_field_bitrate) + ": " + "(Unknow)"+ "\n";
			if(mediaInfo.ColorDepth != null && mediaInfo.ColorDepth.length()>0){
				szMediaInfo += mContext.getString(R.string.dlna_field_color_depth) + ": " + mediaInfo.ColorDepth + "\n";
			}else
				szMediaInfo += mContext.getString(R.string.dlna_field_color_depth) + ": " + "(Unknow)" + "\n";	
			if(mediaInfo.Creator != null && mediaInfo.Creator.length()>0){
				szMediaInfo += mContext.getString(R.string.dlna_field_creator) + ": " + mediaInfo.Creator + "\n";
			}else
				szMediaInfo += mContext.getString(R.string.dlna_field_creator) + ": " + "(Unknow)" + "\n";
			if(mediaInfo.Duration != null && mediaInfo.Duration.length()>0){
				szMediaInfo += mContext.getString(R.string.dlna_field_duration) + ": " + mediaInfo.Duration + "\n";
			}else
				szMediaInfo += mContext.getString(R.string.dlna_field_duration) + ": " + "(Unknow)" + "\n";
			if(mediaInfo.Resolution != null && mediaInfo.Resolution.length()>0){
				szMediaInfo += mContext.getString(R.string.dlna_field_resolution) + ": " + mediaInfo.Resolution + "\n";
			}else
				szMediaInfo += mContext.getString(R.string.dlna_field_resolution) + ": " + "(Unknow)" + "\n";
		}
		
		szPrompt += szAbPath;
		szPrompt += szSize;
		szPrompt += szItems;
		szPrompt += szAttr;
		szPrompt += szDate;
		szPrompt += szMediaInfo;
		updatePrompt(szPrompt);
	}
	

	/**
	 * Builds a bracketed four-flag string: d or - for folder, then r, w and h for attribute bits
	 * 1, 2 and 4. For example, a folder with attribute 5 gives [dr-h].
	 */
	public String getElementAttribute(UniversalElement element)
	{
		String result = "[";
		int attr = element.nAttribute;
		
		if(element.type == ElementType.TYPE_FOLDER)
		{
			result += "d";
		}
		else
		{
			result += "-";
		}
		
		if((attr & 1) != 0)
		{
			result += "r";
		}
		else
		{
			result += "-";
		}
		
		if((attr & 2) != 0)
		{
			result += "w";
		}
		else
		{
			result += "-";
		}
		
		if((attr & 4) != 0)
		{
			result += "h";
		}
		else
		{
			result += "-";
		}
		
		result += "]";
		
		return result;
		
	}
	
	/**
	 * Folders take their size and count from the service, or from the element itself for dropbox
	 * paths. Files pass count 0 together with their DLNA media info. Elements of any other type
	 * leave the prompt unchanged.
	 */
	public void updateInfor(UniversalElement element)
	{
		
		boolean bRecursiveOver = false;
		CommonError err = null;
		
		if(element.type == ElementType.TYPE_FOLDER)
		{
			
			ElementInfo info = new ElementInfo();
			
			// Dropbox folders come measured by the caller, in the element's size and count.
			if(!element.path.contains("dropbox://"))
			{
				m_Service.getElementInfo(element, info, null, 0);
				err = m_Service.getError();
				if(err.getStatus() == CommonError.Status.STATUS_RECURSIVE_OVER)
				{
					bRecursiveOver = true;
				}
			}
			else
			{
				info.lFileSize = element.nSize;
				info.lFileCount = element.nCount;
			}
			
			if(info != null)
			{
				String attr = getElementAttribute(element);
				updateInfo(element.name, element.path
						, info.getSize(), info.getCount(), attr, element.szModified, null);
			}
			
			
		}
		else if(element.type == ElementType.TYPE_FILE)
		{
			String attr = getElementAttribute(element);
			updateInfo(element.name, element.path
					, element.nSize, 0, attr, element.szModified,element.mDLNAInfo);
		}
			
		// err is set only when the service was called, so a dropbox folder never triggers this
		// message.
		if(bRecursiveOver )
		{
			if(mErrorMgr != null && err != null)
				mErrorMgr.showErrMsg(err);
		}
	}
}
