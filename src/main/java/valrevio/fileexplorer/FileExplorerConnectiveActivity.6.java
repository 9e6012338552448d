package valrevio.fileexplorer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import valrevio.fileexplorer.fs.BaseFS;
import valrevio.fileexplorer.thread.ZeroThread;
import valrevio.fileexplorer.view.filecontent.FileWraper;
import valrevio.fileexplorer.zeroservice.IZeroLicenceServiceQuery;
import valrevio.fileexplorer.zeroservice.UniversalElement;
import valrevio.fileexplorer.zeroservice.ZeroExplorerInterface;

public class FileExplorerConnectiveActivity extends Activity {
	
	public static enum  MediaType
	{
		MEDIA_UNKONW,
		MEDIA_AUDIO,
		MEDIA_VIDEO,
		MEDIA_PHOTO,
		MEDIA_ZIP,
		MEDIA_RAR,
		MEDIA_PDF,
		MEDIA_APK
	}
	
	enum ToolBarStyle
	{
		TB_NORMAL,
		TB_VIEW_ARCHIVE,
		TB_ACCOUNT,
		TB_DROPBOX_CONNECTED,
		TB_DROPBOX_NOT_CONNECTED,
	}
	
	public static enum BrowseMode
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
		BM_WEB_VIEW,
	}
	
	enum CopyStyle
	{
		STYLE_COPY,
		STYLE_MOVE,
		STYLE_CACHE,
		STYLE_NONE,
	}
	
	enum ContextMenuStyle
	{
		STYLE_NORMAL,
		STYLE_READ_ONLY,
		STYLE_ACCOUNT,
		STYLE_CLOUD,
		STYLE_SYSTEM_FOLDER,
		STYLE_MORE,
		STYLE_NONE,
	}
	
	private ZeroExplorerInterface mZeroInterface;
	private ZeroKeyLicenceConn mKeyLicenceConn;
	Intent m_ZeroServiceIntent;
	ZeroThread.OperationBreaker mBreaker;
	Context m_Context;
	BrowseMode mCurrentBrowseMode;
	BrowseMode m_SelectedItemBrowseMode;
	FileWraper m_FileWraper;
	BaseFS m_TargetFS;
	CopyStyle m_PasteStyle;
	CustomContextMenu mContextMenu;
	ContextMenuStyle mContextMenuStyle;
	FileExplorerConfig mConfig;
	UniversalElement mCurrentElement;
	ArrayList<HashMap<String, Object>> mToolbarImageItems;
	MySimpleAdapter mToolbarImageAdapter;
	GridView m_gvContentView = null;
	
	class ZeroKeyLicenceConn implements ServiceConnection
	{

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// Message 1701 tells the activity the licence service is now available; until then
			// mKeyLicenceService stays null, and it becomes null again when the service
			// disconnects.
			mKeyLicenceService = IZeroLicenceServiceQuery.Stub.asInterface(arg1);
			sendMessage(1701, 0);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mKeyLicenceService = null;
		}
		
	}
	
	/**
	 * Only the first toolbar entry whose "FUNC" value matches gets the new "PIC" icon; if none
	 * matches, nothing changes and the adapter is not notified.
	 */
	private void changeToolbarIcon(int icon, ZeroToolbarDispatch.TB_FUNC function_id)
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		int nItemNum = mToolbarImageItems.size();
		ZeroToolbarDispatch.TB_FUNC nFunc;
		for (int i = 0; i < nItemNum; ++i) {
			map = mToolbarImageItems.get(i);
			if (map != null) {
				nFunc = (ZeroToolbarDispatch.TB_FUNC) map.get("FUNC");
				if (nFunc == function_id) {
					map.put("PIC", icon);
					mToolbarImageAdapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}
	private void updateClipBoard()
	{
		// In DLNA and account-list modes the checked item is not synced from the clipboard index;
		// in other modes, once the whole clipboard is selected there is nothing left to update, so
		// the method returns.
		if (mCurrentBrowseMode == BrowseMode.BM_DLNA || mCurrentBrowseMode == BrowseMode.BM_DLNA_HOSTS||
			mCurrentBrowseMode == BrowseMode.BM_FTP_ACCOUNT || mCurrentBrowseMode == BrowseMode.BM_SAMBA_ACCOUNT) {
			
		} else {
			if (m_FileWraper.isClipBoardSelectAll())
				return;
			updateCheckedItem(m_FileWraper.getClipBoardIndex());
		}
		// Outside multi-select the clipboard holds at most the one item re-selected below, so it
		// is cleared first.
		if (!getMultiSelected()) {
			m_FileWraper.cleanClipBoard();
		}

		int clipIdx = m_FileWraper.getClipBoardIndex();
		if (clipIdx >= 0) {
			UniversalElement target = m_FileWraper.getItem(clipIdx);
			m_FileWraper.selectedClipBoard(clipIdx, target);
		}
	}
	
	/**
	 * Undoes the selection made by a long press and resets the index to -1, which marks "no
	 * clipboard item".
	 */
	private void rollbackClipBoard()
	{
		if (m_FileWraper.getClipBoardIndex() >= 0) {
			int clipIdx = m_FileWraper.getClipBoardIndex();
			if (clipIdx >= 0) {
				UniversalElement target = m_FileWraper.getItem(clipIdx);
				m_FileWraper.unselectedClipBoard(clipIdx, target);
				m_FileWraper.setClipBoardIndex(-1);
			}
		}
	}
	
	private void cleanClipBoard()
	{
		cleanClipBoard(true);
	}
	
	/**
	 * Pass false to keep the grid's checked state and clear only the clipboard; the multi-select
	 * toolbar icon is always reset to off.
	 */
	private void cleanClipBoard(boolean cleanClickedItem)
	{
		if( cleanClickedItem )
		{
			int checkedIdx = m_FileWraper.getClickedItem();
			m_FileWraper.setItemChecked(checkedIdx, false);
			UnCheckedAllItems();
		}
		m_FileWraper.cleanClipBoard();
		updateToolbarItems(false);
	}
	private void bindContextMenu()
	{
		// Unregistering first keeps the grid from being registered twice when this is called
		// again.
		unregisterForContextMenu(m_gvContentView);
		registerForContextMenu(m_gvContentView);
		m_gvContentView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
				if (mCurrentBrowseMode == BrowseMode.BM_ZIP_VIEWER) {
					showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode), Toast.LENGTH_SHORT);
				} else {
					// The clipboard index is taken from the adapter row id, not the position; both
					// handlers below read the target through this index.
					m_FileWraper.setClipBoardIndex((int) id);
					showSearchInput(false);
					UniversalElement target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
					// Local browsing always uses the normal system context menu, whatever the
					// element type.
					if (mCurrentBrowseMode == BrowseMode.BM_LOCAL) {
						mContextMenuStyle = ContextMenuStyle.STYLE_NORMAL;
						m_gvContentView.showContextMenu();
					}else {
						// With one selected item, account elements use the custom popup menu and
						// return early so the system context menu is not shown as well. The popup
						// is skipped when mContextMenu is null, and the code falls through to the
						// system menu in STYLE_ACCOUNT.
						if (!getMultiSelected()){
							Log.e("WOW", "target.path=" + target.path);
							if (target.type == UniversalElement.ElementType.TYPE_FOLDER) {
								mContextMenuStyle = ContextMenuStyle.STYLE_NORMAL;
							}else if (target.type == UniversalElement.ElementType.TYPE_FILE) {
								mContextMenuStyle = ContextMenuStyle.STYLE_NORMAL;
							}else if (target.type == UniversalElement.ElementType.TYPE_FTP_ACCOUNT) {
								mContextMenuStyle = ContextMenuStyle.STYLE_ACCOUNT;
								if (mContextMenu != null) {
									mContextMenu.clear();
									mContextMenu.add(0, getString(R.string.cm_delete), 1021);
									mContextMenu.add(0, getString(R.string.cm_edit), 1019);
									mContextMenu.add(0, getString(R.string.cm_copy), 1020);
									mContextMenu.show();
									return true;
								}
							}else if (target.type == UniversalElement.ElementType.TYPE_SAMBA_ACCOUNT) {
								mContextMenuStyle = ContextMenuStyle.STYLE_ACCOUNT;
								if (mContextMenu != null) {
									mContextMenu.clear();
									mContextMenu.add(0, getString(R.string.cm_delete), 1021);
									mContextMenu.add(0, getString(R.string.cm_edit), 1019);
									mContextMenu.add(0, getString(R.string.cm_copy), 1020);
									mContextMenu.show();
									return true;
								}
							} else if (target.type == UniversalElement.ElementType.TYPE_DROPBOX_ACCOUNT) {
								mContextMenuStyle = ContextMenuStyle.STYLE_ACCOUNT;
								if (mContextMenu != null) {
									mContextMenu.clear();
									mContextMenu.add(0, getString(R.string.cm_delete), 1032);
									mContextMenu.show();
									return true;
								}
							} else if (target.type == UniversalElement.ElementType.TYPE_DROPBOX_ACCOUNT) {
								return true;
							}else if (target.type == UniversalElement.ElementType.TYPE_DLNA_DMS){
								// Unlike the account branches, this one does not check
								// mContextMenu for null or return, so the system context menu at
								// the end is still shown, with the style left from the previous
								// menu.
								mContextMenu.clear();
								mContextMenu.add(0, getString(R.string.cm_new_ftp_account_from_dlna), 1704);
								mContextMenu.add(0, getString(R.string.cm_new_samba_account_from_dlna), 1705);
								mContextMenu.show();
							}
						}else {
							// In multi-select mode a long press also checks the pressed item and
							// adds it to the clipboard selection.
							UniversalElement item;
							item = m_FileWraper.getItem((int)id);
							mContextMenuStyle = ContextMenuStyle.STYLE_NORMAL;
							m_FileWraper.setItemChecked((int)id, true);
							m_FileWraper.selectedClipBoard((int)id, item);
						}
						m_gvContentView.showContextMenu();
					}
				}	
				return true;
			}
		});
	}
	
	/**
	 * The result reflects only the local interface object; bindService runs asynchronously, and
	 * the licence service becomes usable only after onServiceConnected.
	 */
	private boolean bindZeroInterface()
	{
        boolean result = false;
		mZeroInterface = new ZeroExplorerInterface(this, mBreaker);
        if (mZeroInterface != null) {
            result = true;
        }

        mKeyLicenceConn = new ZeroKeyLicenceConn();
        m_ZeroServiceIntent = new Intent("valrevio.fileexplorer.intent.action.LICENCEPLUGIN");
        bindService(m_ZeroServiceIntent, mKeyLicenceConn, Context.BIND_AUTO_CREATE);
		
		return result;
	}
	
	private void showCloudContextMenu()
	{
		mContextMenuStyle = ContextMenuStyle.STYLE_CLOUD;
		m_gvContentView.showContextMenu();
	}

	private void showMoreContextMenu()
	{
		mContextMenuStyle = ContextMenuStyle.STYLE_MORE;
		m_gvContentView.showContextMenu();
	}
	
	private void updateToolbarItems(boolean multi)
	{
		if (multi) {
			changeToolbarIcon(R.drawable.multi_on, ZeroToolbarDispatch.TB_FUNC.MULTI_SELECTION);
		} else {
			changeToolbarIcon(R.drawable.multi, ZeroToolbarDispatch.TB_FUNC.MULTI_SELECTION);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view,	ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(contextMenu, view, menuInfo);
		// DLNA host lists get no context menu; inside a DLNA server only Info is offered, and only
		// in the normal style.
		if (mCurrentBrowseMode == BrowseMode.BM_DLNA_HOSTS)
			return;
		if (mCurrentBrowseMode == BrowseMode.BM_DLNA ) {
			if (mContextMenuStyle == ContextMenuStyle.STYLE_NORMAL) {
				contextMenu.add(0, 1005, 0, getString(R.string.cm_info));
			}
			return;
		}
		// The menu built here depends on mContextMenuStyle, which the caller must set before
		// calling showContextMenu; onContextItemSelected switches on the same field, so both must
		// agree on the ids used for each style.
		switch (mContextMenuStyle) {
		case STYLE_NORMAL:
	        contextMenu.add(0, 1001, 0, getString(R.string.cm_copy));
	        if (!getMultiSelected()) {
		        contextMenu.add(0, 1003, 0, getString(R.string.cm_rename));
	        }
	        contextMenu.add(0, 1004, 0, getString(R.string.cm_delete));
	        // getClipBoardIndex is -1 once the clipboard is rolled back, so target can be null
	        // here; the extra entries below are added only when it is not.
	        UniversalElement target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
	        if (mCurrentBrowseMode == BrowseMode.BM_LOCAL && target != null) {
	        	MediaType targetMediaType = GlobalUtilities.getMediaType(target);
	        	if ( targetMediaType == MediaType.MEDIA_ZIP) {
			        contextMenu.add(0, 1006, 0, getString(R.string.cm_unzip));
		        } else if ( targetMediaType == MediaType.MEDIA_RAR ) {
			        contextMenu.add(0, 1007, 0, getString(R.string.cm_unrar));
		        } else {
			        contextMenu.add(0, 1008, 0, getString(R.string.cm_zip_compress));
		        }
		        // support send file
		        if (target.type == UniversalElement.ElementType.TYPE_FILE &&
		        		(targetMediaType != MediaType.MEDIA_UNKONW))
		        {
			        contextMenu.add(0, 1105, 0, getString(R.string.cm_send));
		        } else if (target.type == UniversalElement.ElementType.TYPE_FILE) {
			        contextMenu.add(0, 1105, 0, getString(R.string.cm_send));
		        }
	        }
	        contextMenu.add(0, 1005, 0, getString(R.string.cm_info));
			break;
		case STYLE_READ_ONLY:
			target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
	        contextMenu.add(0, 1001, 0, getString(R.string.cm_copy));
	        if (target != null && target.type == UniversalElement.ElementType.TYPE_FILE) {
		        contextMenu.add(0, 1105, 0, getString(R.string.cm_send));
	        }
	        // Info here uses id 1203, not 1005, but onContextItemSelected handles 1203 only under
	        // STYLE_ACCOUNT, so this item has no effect in read-only style.
	        contextMenu.add(0, 1203, 0, getString(R.string.cm_info)); 
			break;
		case STYLE_ACCOUNT:
            contextMenu.add(0, 1201, 0, getString(R.string.cm_delete));
            contextMenu.add(0, 1204, 0, getString(R.string.cm_edit));
            contextMenu.add(0, 1203, 0, getString(R.string.cm_info)); 
        	break;
		case STYLE_CLOUD:
            contextMenu.add(0, 1101, 0, getString(R.string.cm_mode_local)).setIcon(R.drawable.ic_sdcard);
            contextMenu.add(0, 1104, 0, getString(R.string.cm_mode_ftp)).setIcon(R.drawable.ic_ftp);
            contextMenu.add(0, 1103, 0, getString(R.string.cm_mode_samba)).setIcon(R.drawable.ic_samba);
            contextMenu.add(0, 1102, 0, getString(R.string.cm_mode_dropbox)).setIcon(R.drawable.ic_dropbox);
			break;
		case STYLE_MORE:
            if (mCurrentBrowseMode == BrowseMode.BM_LOCAL) {
                contextMenu.add(0, 1205, 0, getString(R.string.tb_set_home));
                contextMenu.add(0, 1207, 0, getString(R.string.tb_update_media_store));
            }
            if (mCurrentBrowseMode == BrowseMode.BM_FTP ||mCurrentBrowseMode == BrowseMode.BM_DROPBOX ||
                    mCurrentBrowseMode == BrowseMode.BM_LOCAL|| mCurrentBrowseMode == BrowseMode.BM_SAMBA)
            {
                contextMenu.add(0, 1206, 0, getString(R.string.tb_select_all));
            }
			break;
		case STYLE_SYSTEM_FOLDER:
	        contextMenu.add(0, 1005, 0, getString(R.string.cm_info));
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch (mContextMenuStyle) 
		{
		case STYLE_NORMAL:
			UniversalElement target;
			switch (item.getItemId()) {
			// Copy and move record the browse mode the selection came from in
			// m_SelectedItemBrowseMode, then close multi-select; updateClipBoard must run first so
			// the clipboard holds the selection before items are unchecked.
			case 1001:
				m_SelectedItemBrowseMode = mCurrentBrowseMode;
				updateClipBoard();
				if(!getMultiSelected())
				UnCheckedAllItems();
				m_PasteStyle =  CopyStyle.STYLE_COPY;
				resetToolbar(ToolBarStyle.TB_NORMAL);
				m_FileWraper.setItemChecked(m_FileWraper.getClipBoardIndex(), true);
				setMultiSelected(false);
				break;
			case 1002:
				m_SelectedItemBrowseMode = mCurrentBrowseMode;
				updateClipBoard();
				if(!getMultiSelected())
				UnCheckedAllItems();
				m_PasteStyle =  CopyStyle.STYLE_MOVE;
				resetToolbar(ToolBarStyle.TB_NORMAL);
				m_FileWraper.setItemChecked(m_FileWraper.getClipBoardIndex(), true);
				setMultiSelected(false);
				break;
			case 1003:
				updateClipBoard();
				renameDialog(m_TargetFS);
				break;
			case 1004:
				updateClipBoard();
				deleteDialog(m_TargetFS);
				setMultiSelected(false);
				break;
			// Menu id 1005 (Info) is also added for DLNA mode in onCreateContextMenu; in that mode
			// mContextMenuStyle is STYLE_NORMAL, so the selection arrives here.
			case 1005:
				updateClipBoard();
				if (getMultiSelected())
					showInfoDialog(-1);
				else
					showInfoDialog(m_FileWraper.getClipBoardIndex());
				m_FileWraper.setItemChecked(m_FileWraper.getClipBoardIndex(), false);
				break;
			case 1006:
				target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
				if(target != null)
				{
					decompressZip(target);
				}
				setMultiSelected(false);
				break;
			case 1007:
				target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
				if (target != null) {
					decompressRar(target);
				}
				setMultiSelected(false);
				break;
			case 1008:
				target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
				if (target != null) {
					compressZip(target);
					setMultiSelected(false);
				}
				break;
			case 1105:
				target = m_FileWraper.getItem(m_FileWraper.getClipBoardIndex());
				// Sending is limited to elements whose szAccountType is "//"; for any other
				// account type this item does nothing.
				if (target != null && target.szAccountType.equals("//")) {
					sendLocalIntent(target);
				}
				break;
			default:
				break;
			}
			break;
		case STYLE_ACCOUNT:
			switch (item.getItemId()) {
			case 1201:
				updateClipBoard();
				goDeleteAccount();
				break;
			case 1203:
				showAccount();
                break;
			case 1204:
				updateClipBoard();
				editAccount(m_FileWraper.getClipBoardItemPath(0));
				break;
			default:
				break;
			}
			break;
		case STYLE_MORE:
            switch (item.getItemId()) {
                case 1205:
                    // Setting a home folder works only for local browsing with a loaded config.
                    // The toast shows the path in brackets, e.g. " [/sdcard/Music]".
                    if (mCurrentBrowseMode != BrowseMode.BM_LOCAL || mConfig == null) {
                        showToastMessage(getString(R.string.alert_msg_unsupported_function_current_mode),
                                Toast.LENGTH_SHORT);
                        break;
                    }
                    String szHome = getCurrentPath().path;
                    boolean bSetHome = mConfig.updateHome(szHome);
                    if (bSetHome) {
                        szHome=" ["+getCurrentPath().path+"]";
                        showToastMessage(getString(R.string.alert_msg_set_as_home, szHome), Toast.LENGTH_SHORT);
                    }
                    break;
                // Select all checks every item, then refreshes the content and shows the
                // multi-select icon as on.
                case 1206:
                    checkedAllItems();
                    updateFileContent();
                    updateToolbarItems(true);
                    break;
                case 1207:
                    updateMediaStore(m_Context, mCurrentElement.path);
                    break;
                default:
                    break;
            }
            break;
		case STYLE_SYSTEM_FOLDER:
			switch (item.getItemId()) {
			case 1005:
				updateClipBoard();
				if (getMultiSelected())
					showInfoDialog(-1);
				else
					showInfoDialog(m_FileWraper.getClipBoardIndex());
				m_FileWraper.setItemChecked(m_FileWraper.getClipBoardIndex(), false);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
}
