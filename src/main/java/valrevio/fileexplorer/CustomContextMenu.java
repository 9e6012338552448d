/*
 * Shows a one-column list of icon-and-title entries in a translucent dialog and turns a tap into a
 * Handler message. Callers clear, add entries, then show. add stores each entry's message code in
 * m_lstItemMessage and its display row in m_lstImages at the same index. The click listener uses
 * that index to pick the code to send.
 */
package valrevio.fileexplorer;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomContextMenu {

	class ContextItemInfo
	{
		int icon;
		String item;
		int message;
	};	
	
	
    FileExplorerConnectiveActivity m_Activity = null;
    Handler m_Handler = null;
	
	Dialog m_Dialog = null;
	GridView m_gvContextMenu = null;

	/**
	 * Rows backing the adapter; they must stay index-aligned with m_lstItemMessage, and clear and
	 * add keep them aligned.
	 */
	ArrayList<HashMap<String, Object>> m_lstImages = new ArrayList<HashMap<String, Object>>(); 
	ArrayList<ContextItemInfo> m_lstItemMessage = new ArrayList<ContextItemInfo>();
	
	MySimpleAdapter m_ContextMenuAdapter;
	
	public CustomContextMenu( FileExplorerConnectiveActivity activity
			,                 Handler handler )
	{
        m_Activity = activity;
        m_Handler = handler;
		m_lstItemMessage.clear();
		
		m_Dialog = new Dialog(m_Activity, android.R.style.Theme_Translucent_NoTitleBar);
		
		m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_Dialog.setContentView(R.layout.context_menu_dialog);
		m_Dialog.getWindow().setLayout( android.view.ViewGroup.LayoutParams.WRAP_CONTENT
									   , android.view.ViewGroup.LayoutParams.WRAP_CONTENT  );
		m_Dialog.setCanceledOnTouchOutside(true);
		
		m_gvContextMenu = (GridView)m_Dialog.findViewById(R.id.gridview_contextmenu);
		m_gvContextMenu.setNumColumns(1);
		
		m_ContextMenuAdapter = new MySimpleAdapter(  activity
				, m_lstImages
				, R.layout.context_menu_item
				, new String[] {"PIC", "TITLE", "TITLE_HIGHLIGHT"}
				, new int[] {R.id.context_menu_item_pic, R.id.context_menu_item_title, R.id.context_menu_item_title_highlight} );
		m_gvContextMenu.setAdapter(m_ContextMenuAdapter);

		bind();
		setTitle("ContextMenu");
		
	}
	
	private void bind()
	{
		m_gvContextMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId)
			{
				// The adapter's item id serves as the index into m_lstItemMessage; ids past its
				// end send nothing.
				int id = (int)itemId;
				
				if (m_Dialog != null)
				{
					// hide keeps the dialog so the next show can reuse it.
					m_Dialog.hide();
				}
				
				if (m_Handler != null)
				{
					if (m_lstItemMessage.size() > id)
					{
						ContextItemInfo clickItem = m_lstItemMessage.get(id);
						if (clickItem != null)
						{
							// Only what is set, so the handler receives the entry's message code
							// and no other data.
							Message msg = new Message();
							msg.what = clickItem.message;
							m_Handler.sendMessage(msg);
						}
					}
				}
			}
		});

	}
	
	public void clear()
	{
		m_lstItemMessage.clear();
		m_lstImages.clear();
	}
	
	public int add(int nIcon, String szItem, int message)
	{
		ContextItemInfo item = new ContextItemInfo();
		item.icon = nIcon;
		item.item = szItem;
		item.message = message;
		
		int result = -1;
		
		if (m_lstItemMessage.add(item) == true)
		{
			addItem( nIcon
					,szItem
					,"" );
			// Returns the new entry's index, which is 0 for the first add after clear.
			result = m_lstItemMessage.size()-1;
		}
		
		return result;
	}

	private void addItem( int nIcon, String szTitle, String szInfo  )
	{
	    HashMap<String, Object> map = new HashMap<String, Object>();
	    map.put("PIC", nIcon);
	    map.put("TITLE", szTitle);
	    map.put("INFO", szInfo);
	    m_lstImages.add(map); 
	}	
	
	public void setTitle(String title)
	{
		if (m_Dialog != null)
		{  		
			m_Dialog.setTitle(title);
		}
	}

	public void show() 
	{
		// Refreshes the grid so entries added since the last show appear.
		m_ContextMenuAdapter.notifyDataSetChanged();
		
		if (m_Dialog != null)
		{  		
			m_Dialog.show();
		}
	}
}
