package valrevio.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.widget.GridView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import valrevio.fileexplorer.ZeroToolbarDispatch.TB_FUNC;
import valrevio.fileexplorer.db.AccountDB;
import valrevio.fileexplorer.dialog.NewFolderDialog;
import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.fs.DlnaFS;
import valrevio.fileexplorer.fs.DropboxFS;
import valrevio.fileexplorer.fs.FtpFS;
import valrevio.fileexplorer.fs.LocalFS;
import valrevio.fileexplorer.fs.SambaFS;
import valrevio.fileexplorer.view.dropbox.DropboxAccountDB;
import valrevio.fileexplorer.view.filecontent.FileContentAdapter;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class FileExplorerConnectiveActivity extends Activity {
	
	enum ToolBarStyle
	{
		TB_NORMAL,
		TB_VIEW_ARCHIVE,
		TB_ACCOUNT,
		TB_DROPBOX_CONNECTED,
		TB_DROPBOX_NOT_CONNECTED
	};
	
	public enum BrowseMode
	{
		BM_LOCAL,
		BM_ZIP_VIEWER,
		BM_RAR_VIEWER,
		BM_DROPBOX,
		BM_SAMBA,
		BM_FTP,
		BM_FTP_ACCOUNT,
		BM_SAMBA_ACCOUNT,
		BM_DROPBOX_ACCOUNT,
		BM_DLNA,
		BM_DLNA_HOSTS,
		BM_WEB_VIEW
	};
	
	enum CopyStyle
	{
		STYLE_COPY,
		STYLE_MOVE,
		STYLE_CACHE,
		STYLE_NONE
	};
	
	enum ViewStyle
	{
		STYLE_ICON,
		STYLE_LIST
	};
	
	enum ContextMenuStyle
	{
		STYLE_NORMAL,
		STYLE_READ_ONLY,
		STYLE_ACCOUNT,
		STYLE_CLOUD,
		STYLE_SYSTEM_FOLDER,
		STYLE_MORE,
		STYLE_NONE
	};
	
	FileContentAdapter m_FileContentImageAdapter;
	GridView m_gvContentView = null;
	ArrayList<HashMap<String, Object>> m_lstImageItem;
	ContextMenuStyle mContextMenuStyle;
	ViewStyle m_ViewStyle;
	CopyStyle m_PasteStyle;
	BrowseMode mCurrentBrowseMode;
	ToolBarStyle m_CurrentTBStyle;
	FileWraper m_FileWraper;
	ZeroErrorMessage mErrorMessage;
	LocalFS m_LocalFS;
	FtpFS m_ftpFS;
	DropboxFS m_DropboxFS;
	Context m_Context;
	SambaFS m_SambaFS;
	DlnaFS m_DlnaFS;
	BaseFS m_TargetFS;
	NewFolderDialog m_newFolderDialog;
	AccountDB mDBAccount;
	UniversalElement mCurrentElement;
	
	// mark the clicked item checked and uncheck the previously clicked one,
	// account and host lists are skipped
	private final void updateCheckedItem(int checkedIdx)
	{
		if (checkedIdx >= 0 && (mCurrentBrowseMode != BrowseMode.BM_FTP_ACCOUNT)
				&& (mCurrentBrowseMode != BrowseMode.BM_DLNA_HOSTS)
				&& mCurrentBrowseMode != BrowseMode.BM_SAMBA_ACCOUNT)
		{
			int checkedPrevious = m_FileWraper.getClickedItem();
			if (checkedPrevious!=checkedIdx)
			{
				if (checkedPrevious>=0)
					m_FileWraper.setItemChecked(checkedPrevious, false);
				m_FileWraper.setItemChecked(checkedIdx, true);
				m_FileWraper.setClickedItem(checkedIdx);
			}
		}
	}
	
	// clean selecting image list when operations finished
	private final void UnCheckedAllItems()
	{
		int nNum = m_FileWraper.getClipBoardSize();
		for (int i=0; i<nNum; ++i)
		{
			int nClipIdx = m_FileWraper.getClipBoardItemIndex(i);
			m_FileWraper.setItemChecked(nClipIdx, false);
		}
		setMultiSelected(false);
	}
	
	/**
	 * The clipboard is cleared before every item is added, so no item is listed twice.
	 */
	private final void checkedAllItems()
	{
		cleanClipBoard();
		int nNum = m_FileWraper.getSize();
		m_FileWraper.selectClipBoardAll(m_FileWraper.getAllItems());
		for (int i=0; i<nNum; ++i)
		{
			m_FileWraper.setItemChecked(i, true);
		}
		setMultiSelected(true);
	}
	
	private final void changeItemCheck(int idx)
	{
		UniversalElement target = m_FileWraper.getItem(idx);
		HashMap<String, Object> map = m_lstImageItem.get(idx);
		// existClipBoard returns the target's clipboard position, or a negative value when absent;
		// that sign decides whether this click selects or deselects.
		int nCheckedPos = m_FileWraper.existClipBoard(target);
		if (nCheckedPos>=0)
		{
			m_FileWraper.setItemChecked(idx, false);
			m_FileWraper.unselectedClipBoard(idx, target);
		}
		else
		{
			m_FileWraper.setItemChecked(idx, true);
			m_FileWraper.selectedClipBoard(idx, target);
		}
		m_FileWraper.updateFileContent();
	}
	
	private final void setCheckedItem(int idx, boolean selected)
	{
		UniversalElement target = m_FileWraper.getItem(idx);
		if(target!=null)
		{
			HashMap<String, Object> tempMap = m_lstImageItem.get(idx);
			int nCheckedPos = m_FileWraper.existClipBoard(target);
			// Only a target not yet on the clipboard is added when selected; a target already on
			// it only gets its check drawable refreshed, so repeated selects never add duplicates.
			if (nCheckedPos<0)
			{
				if (selected)
					tempMap.put("PIC_CHECK", R.drawable.ic_check);
				else
					tempMap.put("PIC_CHECK", 0);
				tempMap.put("TITLE", target.name);
				if (selected)
				{
					m_FileWraper.selectedClipBoard(idx, target);
				}
			}else{
				if (!selected)
				{
					tempMap.put("PIC_CHECK", 0);
					tempMap.put("TITLE", target.name);
				}
				if (!selected)
				{
					// Drops the entry from the clipboard first; if another entry then sits at the
					// old clipboard position nCheckedPos, that entry is unselected as well, so one
					// deselect can clear two clipboard entries.
					m_FileWraper.unselectedClipBoard(idx, target);
					// next fetch clip board item, set unselect
					if (m_FileWraper.getClipBoardSize()>nCheckedPos)
					{
						UniversalElement removeItem = m_FileWraper.getClipBoardItem(nCheckedPos);
						int removeIdx = m_FileWraper.getClipBoardItemIndex(nCheckedPos);
						m_FileWraper.unselectedClipBoard(removeIdx, removeItem);
					}
				}
				else if (selected)
				{
					tempMap.put("PIC_CHECK", R.drawable.ic_check);
					tempMap.put("TITLE", target.name);
				}
			}
			m_FileWraper.updateFileContent();
		}
	}

	// dispatch toolbar menu item function
	private final void goToolbarClick(TB_FUNC func)
	{
		// The web view accepts only EXIT and MODE; every other toolbar function just shows a toast
		// and leaves all state untouched.
		if ((mCurrentBrowseMode == BrowseMode.BM_WEB_VIEW) && (func != TB_FUNC.EXIT)&&(func!=TB_FUNC.MODE))
		{
			this.showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode), Toast.LENGTH_SHORT);
			return;
		}
		showSearchInput(false);
		switch (func)
		{
			case ADD:
			{
				// The new-folder dialog is built only outside account lists; in account modes
				// m_newFolderDialog keeps whatever it held before, so the null checks below can
				// still find an older dialog.
				if (m_CurrentTBStyle != ToolBarStyle.TB_ACCOUNT
						&& (mCurrentBrowseMode != BrowseMode.BM_DROPBOX_ACCOUNT))
				{
					m_newFolderDialog = new NewFolderDialog(this, R.layout.new_folder_dialog);
					m_newFolderDialog.init(getString(R.string.om_new_folder), 
											getString(R.string.field_new_folder_name),
											getString(R.string.btn_OK),
											getString(R.string.btn_Cancel));	
					m_newFolderDialog.registeService(mZeroInterface);
					m_newFolderDialog.setMessage(m_MessageHandler, 1000, 0);
				}
				switch(mCurrentBrowseMode)
				{
				case BM_LOCAL:
					initFS();
					if (m_newFolderDialog!=null)
					{
						if (m_LocalFS!=null)
						{
							// When the file system for the mode is null the dialog still opens,
							// but without a path or target file system.
							m_newFolderDialog.setParam(getCurrentPath().path, m_LocalFS);
						}
							
						m_newFolderDialog.doDialog();
					}
					break;
				case BM_DROPBOX:
					if (m_newFolderDialog!=null)
					{
						if (m_DropboxFS!=null)
						{
							m_newFolderDialog.setParam(getCurrentPath().path, m_DropboxFS);
						}
							
						m_newFolderDialog.doDialog();
					}
					break;
				case BM_DROPBOX_ACCOUNT:
					addDropboxAccount();
					break;
				case BM_SAMBA:
					if (m_newFolderDialog!=null)
					{
						if (m_SambaFS!=null)
						{
							m_newFolderDialog.setParam(getCurrentPath().path, m_SambaFS);
						}
						
						m_newFolderDialog.doDialog();
					}
					break;
				case BM_FTP:
					if (m_newFolderDialog!=null)
					{
						if (m_ftpFS!=null)
						{
							m_newFolderDialog.setParam(getCurrentPath().path, m_ftpFS);
						}
						
						m_newFolderDialog.doDialog();
					}
					break;
				case BM_FTP_ACCOUNT:
					// An empty name asks editAccount for a fresh account rather than one that
					// already exists.
					editAccount("");
					break;
				case BM_SAMBA_ACCOUNT:
					editAccount("");
					break;
				default:break;
				}
				break;
			}
			case MULTI_SELECTION:
			{
				if (!getMultiSelected())
				{
					setMultiSelected(true);
					
					changeToolbarIcon(R.drawable.ic_multi_select, TB_FUNC.MULTI_SELECTION);	
				}
				else
				{
					setMultiSelected(false);
					
					changeToolbarIcon(R.drawable.ic_single_selected, TB_FUNC.MULTI_SELECTION);	
				}
				break;
			}		
			case SEARCH:
			{
				showSearchDialog();
				break;
			}
			case SELECT:
			{
				// Leaving single selection drops any pending copy or move, so a paste cannot run
				// on a clipboard that is about to be rebuilt.
				if (!getMultiSelected())
					m_PasteStyle = CopyStyle.STYLE_NONE;
				if (!getMultiSelected())
				{
					cleanClipBoard();
					m_FileWraper.updateFileContent();
					setMultiSelected(true);
				}
				else
				{
					UnCheckedAllItems();
					m_FileWraper.cleanClipBoard();//clean select status list
					m_FileWraper.updateFileContent();
					setMultiSelected(false);
				}
				break;
			}
			case REFRESH:
			{
				// The host list has no folder to reload; refreshing there searches the network
				// again for hosts.
				if (mCurrentBrowseMode==BrowseMode.BM_DLNA_HOSTS)
				{
					if (mZeroInterface!=null)
						mZeroInterface.searchNetwork();
				}
				else
				sendMessage(1000, 10);
				break;
			}
			case LAYOUT:
			{
				// switch imagelist and textlist styles
				switch(m_ViewStyle)
				{
				case STYLE_ICON:
					changeToolbarIcon(R.drawable.ic_iconview, TB_FUNC.LAYOUT);	
					m_ViewStyle = ViewStyle.STYLE_LIST;
					updateFileContentLayout(m_ViewStyle);
					m_FileWraper.updateWidget();
					// Swapping the layout rebuilds the adapter, so the clicked item is set again
					// as the clipboard index to keep the highlight.
					m_FileWraper.setClipBoardIndex(m_FileWraper.getClickedItem());
					m_FileWraper.updateFileContent();
					sendMessage(1412, 0);
					break;
				case STYLE_LIST:
					changeToolbarIcon(R.drawable.ic_listview, TB_FUNC.LAYOUT);	
					m_ViewStyle = ViewStyle.STYLE_ICON;
					updateFileContentLayout(m_ViewStyle);
					m_FileWraper.updateWidget();
					m_FileWraper.setClipBoardIndex(m_FileWraper.getClickedItem());
					m_FileWraper.updateFileContent();
					sendMessage(1412, 0);
					break;
				default:break;
				}
				break;
			}
			case MODE:
			{
				if (mContextMenu!=null)
				{
					mContextMenu.clear();
					mContextMenu.add(R.drawable.ic_sdcard,getString(R.string.cm_mode_local),1012);
					mContextMenu.add(R.drawable.ic_dropbox,getString(R.string.cm_mode_dropbox),1017);
					mContextMenu.add(R.drawable.ic_samba,getString(R.string.cm_mode_samba),1014);
					mContextMenu.add(R.drawable.ic_ftp,getString(R.string.cm_mode_ftp),1015);
					mContextMenu.add(R.drawable.ic_dlna,getString(R.string.cm_mode_dlna),1016);
					mContextMenu.show();
				}
				break;
			}
			case PASTE:
			{
				paste();
				break;
			}
			case CANCEL:
			{
				m_PasteStyle = CopyStyle.STYLE_NONE;
				resetToolbar(ToolBarStyle.TB_NORMAL);
				// uncheck all
				UnCheckedAllItems();
				m_FileWraper.updateFileContent();
				updateToolbarItems(false);
				m_FileWraper.cleanClipBoard();
				break;
			}
			case ABOUT:
			{
				showAboutDialog(true);
				break;
			}
			case EXIT:
			{
				showExitConfirmDialog();
				break;
			}
			case LOGOUT:
			{
				// Clearing the session makes the next connection ask the user to authorise again;
				// goDropboxMode then rebuilds the account list.
				if (m_DropboxFS != null)
				{
					m_DropboxFS.onDisconnect();
					// clean dropbox session, need user auth again
					m_DropboxFS.clearSession(this);
					
					goDropboxMode();
					cleanClipBoard();
					m_FileWraper.updateFileContent();
					resetToolbar(ToolBarStyle.TB_NORMAL);
				}
				break;
			}
			case HISTORY:
			{
				showHistoryDialog();
				break;
			}
			case HOME:
			{
				goHome();
				break;
			}
			case LOCAL:
			{
				sendMessage(1012, 0);
				break;
			}
			case FTP:
			{
				sendMessage(1015, 0);
				break;
			}
			case SAMBA:
			{
				sendMessage(1014, 0);
				break;
			}
			case DROPBOX:
			{
				sendMessage(1017, 0);
				break;
			}
			case DLNA:
			{
				sendMessage(1016, 0);
				break;
			}
			case MORE:
			{
				mContextMenuStyle = ContextMenuStyle.STYLE_MORE;
				m_gvContentView.showContextMenu();
				break;
			}
			default:break;
		}
	}

	// adjust GridView item style
	private final void updateFileContentLayout(ViewStyle style)
	{
		// The thumbnail setting lives on the adapter, so it is read before the adapter is replaced
		// and applied again to the new one.
		boolean bEnableThumb = false;
		if (m_FileContentImageAdapter!=null)
			bEnableThumb = m_FileContentImageAdapter.isEnableThumbnail();
    	// Both layouts bind the same six map keys, in the same order, to their own view ids; a key
    	// added to one list must be added to the other.
    	if(style == ViewStyle.STYLE_ICON)
		{
			m_FileContentImageAdapter = 
					new FileContentAdapter(this, 
								m_lstImageItem,  
								R.layout.griditem,
								new String[] {"PIC", "PIC_OVERLAY", "PIC_CHECK", "TITLE", "TITLE_HIGHLIGHT", "INFO"},
								new int[] {R.id.griditem_pic, R.id.griditem_pic_overlay, R.id.griditem_pic_check,
								R.id.griditem_title, R.id.griditem_title_highlight, R.id.griditem_info});
			
			m_FileContentImageAdapter.setIconViewResourceId(R.id.griditem_pic);
			m_gvContentView.setNumColumns(GridView.AUTO_FIT);			
		}
		else if(style == ViewStyle.STYLE_LIST)
		{		
			m_FileContentImageAdapter = 
					new FileContentAdapter(this, 
								m_lstImageItem,  
								R.layout.griditem_list,
								new String[] {"PIC", "PIC_OVERLAY", "PIC_CHECK", "TITLE", "TITLE_HIGHLIGHT", "INFO"},
								new int[] { R.id.griditem_list_pic, R.id.griditem_pic_overlay, R.id.griditem_list_pic_check,
								R.id.griditem_list_title, R.id.griditem_list_title_highlight, R.id.griditem_list_info});
			
			m_FileContentImageAdapter.setIconViewResourceId(R.id.griditem_list_pic);
			// A list is a grid with one column; the icon view lets GridView choose the column
			// count.
			m_gvContentView.setNumColumns(1);
		}
    	m_FileContentImageAdapter.EnableThumbnail(bEnableThumb);
		m_FileWraper.updateAdapter(m_FileContentImageAdapter);
		m_gvContentView.setAdapter(m_FileContentImageAdapter);
    }
	
	private final void goLocalMode()
	{
		String szHome = getResumeLocalPath();
		mCurrentElement.path = szHome;
		mCurrentElement.szAccountType = "//";
		UniversalElement element = mCurrentElement.duplicate(szHome);
		element.szAccountType = "//";
		element.type = UniversalElement.ElementType.TYPE_FOLDER;
		m_TargetFS = m_LocalFS;
		browse(element, true);
		showSearchBar(true);
		setMultiSelected(false);
		resetToolbar(ToolBarStyle.TB_NORMAL);
	}
	
	private final void goHome()
	{
		String szHome = getHomePath();
		mCurrentElement.path = szHome;
		mCurrentElement.szAccountType = "//";
		UniversalElement element = mCurrentElement.duplicate(szHome);
		mCurrentBrowseMode = BrowseMode.BM_LOCAL;//set mode
		browse(element, true);
		showSearchBar(true);
		setMultiSelected(false);
		resetToolbar(ToolBarStyle.TB_NORMAL);
	}
	
	private final void goDropboxMode()
	{
		m_FileWraper.cleanAll();
		showSearchBar(false);
		DropboxAccountDB dropboxdb = new DropboxAccountDB(m_Context);
		Cursor cursor = dropboxdb.getAll();
		// Columns are read by position: 0 id, 1 name, 2 key, 3 secret. The id is stored in nSize,
		// and the key and secret act as account user and password.
		int nAccounts = cursor.getCount();
		if (nAccounts!=0)
		{
			cursor.moveToFirst();
			for (int i=0; i<nAccounts; ++i)
			{
				int id = cursor.getInt(0);
				String name = cursor.getString(1);
				String key = cursor.getString(2);
				String secrect = cursor.getString(3);
				UniversalElement tempElement = new UniversalElement();
				tempElement.name = name;
				tempElement.path = "dropbox://";
				tempElement.szAccountUser = key;
				tempElement.szAccountPassword = secrect;
				tempElement.nAttribute = 2;
				tempElement.nSize = id;
				tempElement.type = UniversalElement.ElementType.TYPE_DROPBOX_ACCOUNT;
				tempElement.szAccountType = "dropbox://";
				m_FileWraper.addItem(tempElement);
				cursor.moveToNext();
			}
		}
		cursor.close();
		dropboxdb.close();
		// With no stored account the user goes straight to authorisation.
		if (nAccounts>0)
		{
			m_FileWraper.updateWidget();
			m_FileContentImageAdapter.resetIconViewList();
			m_FileWraper.updateFileContent();
			// A live connection resumes browsing. Otherwise the account list is shown and a fresh
			// DropboxFS probes for a session.
			if (m_DropboxFS!=null && m_DropboxFS.isConnected())
			{
				mCurrentBrowseMode = BrowseMode.BM_DROPBOX;//set mode
				goResumeDropboxConnect();
			}
			else
			{
				mCurrentBrowseMode = BrowseMode.BM_DROPBOX_ACCOUNT;//set mode
				if (goTestDropboxConnection())
				{
					resetToolbar(ToolBarStyle.TB_DROPBOX_NOT_CONNECTED);
					// nAccounts is at least 1 in this branch, so addDropboxAccount is never
					// reached from here.
					if (nAccounts<1)
						addDropboxAccount();
				}
			}
		}
		else
		{
			addDropboxAccount();
		}
		
	}
	
	private final void addDropboxAccount()
	{
		// The file system is created and set up only once; later calls go straight to the auth
		// activity.
		if (m_DropboxFS==null)
		{
			m_DropboxFS = new DropboxFS(m_FileWraper, mZeroInterface, mErrorMessage);
			m_DropboxFS.initAsync(m_MessageHandler, 1100, 1100);
			m_DropboxFS.registeDeleteCallback(1025);
			m_DropboxFS.connectInit("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		}
		launchDropboxAuthActivity();
	}
	
	private final boolean goTestDropboxConnection()
	{
		// This always replaces m_DropboxFS with a new instance, even when one already exists.
		m_DropboxFS = new DropboxFS(m_FileWraper, mZeroInterface, mErrorMessage);
		m_DropboxFS.initAsync(m_MessageHandler, 1100, 1100);
		m_DropboxFS.registeDeleteCallback(1025);
		return m_DropboxFS.peekConnection(this);
	}
	
	private final void goSambaMode()
	{
		m_FileWraper.cleanAll();
		mCurrentElement.szAccountType = "smb://";
		int nAccountNum = mDBAccount.getNum();
		showSearchBar(false);
		setMultiSelected(false);
		if (nAccountNum>0)
		{
			AccountDB.AccountInfo temp[] = new AccountDB.AccountInfo[nAccountNum];
			mDBAccount.readALL(temp);
			for (int i=0; i<nAccountNum; ++i)
			{
				if (temp[i].m_type.indexOf("smb://")==0)
				{
					// The account id becomes the element path as a string, so picking an account
					// later identifies it by that id.
					m_FileWraper.addItem(new UniversalElement(temp[i].m_name,
							"" + temp[i].m_id,
							"",
							2,
							0L,
							"TYPE_SAMBA_ACCOUNT"));
				}
					
			}
			m_FileWraper.updateWidget();
			m_FileWraper.setClipBoardIndex(m_FileWraper.getClickedItem());
		}
		// Runs even with no accounts, so the grid is cleared rather than left showing the previous
		// mode's files.
		m_FileContentImageAdapter.resetIconViewList();
		m_FileWraper.updateFileContent();
		if (mCurrentElement!=null)
		{
			String info = getString(R.string.samba_mode_info);
			UniversalElement element = new UniversalElement();
			element.path = info;
			setCurrentPath(element);
		}
		resetToolbar(ToolBarStyle.TB_ACCOUNT);
		
	}
	
	private final void initExplorerReceiver()
	{
		final IntentFilter filter = new IntentFilter();
		filter.addAction("valrevio.fileexplorer.gui.broadcast.dlna.update");
		filter.addAction("valrevio.fileexplorer.gui.broadcast.dropbox_auth.success");
		filter.addAction("valrevio.fileexplorer.gui.broadcast.dropbox_auth.failure");
		registerReceiver(mExplorerReceiver, filter);
		
		final IntentFilter filterMedia = new IntentFilter();
		filterMedia.addAction(Intent.ACTION_MEDIA_EJECT);// sd card removed
		filterMedia.addAction(Intent.ACTION_MEDIA_REMOVED);
		filterMedia.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filterMedia.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media intents carry a file: data URI, so without this scheme the filter would never
		// match them.
		filterMedia.addDataScheme("file");
		registerReceiver(mMediaStatusReceiver, filterMedia);
	}
	
	private final void goDLNAMode()
	{
		m_FileWraper.cleanAll();
		// A new element is built so the DLNA path does not change an element that other code still
		// holds.
		mCurrentElement = new UniversalElement();
		mCurrentElement.szAccountType = "dlna://";
		mCurrentElement.path = "dlna://";
		showSearchBar(false);
		setMultiSelected(false);
		if (m_DlnaFS==null)
		{
			m_DlnaFS = new DlnaFS(m_FileWraper, mZeroInterface, mErrorMessage);
			m_DlnaFS.initAsync(m_MessageHandler, 1301, 1302);
		}
		// Runs on every entry to DLNA mode; leaveDLNAMode stops it, so the two calls must be
		// paired.
		m_DlnaFS.beginHostListener();
		m_FileContentImageAdapter.resetIconViewList();
		m_FileWraper.updateFileContent();
		String info = getString(R.string.dlna_mode_info);
		mCurrentElement.path = info;
		setCurrentPath(mCurrentElement);
		resetToolbar(ToolBarStyle.TB_ACCOUNT);
	}
	
	private final void leaveDLNAMode()
	{
		if (m_DlnaFS!=null)
			m_DlnaFS.stopHostListener();
	}
	
	private ZeroExplorerInterface mZeroInterface;
	ExplorerReceiver mExplorerReceiver;
	MediaStatusReceiver mMediaStatusReceiver;
	CustomContextMenu mContextMenu;
	Handler m_MessageHandler;	
}
