/*
 * Keeps two lists of entries, each pairing a UniversalElement with an index: the clip list for
 * multi-selection and a cache list that updateCacheItem keeps at one entry. A flag records whether
 * the selection came from a select-all. Lookups go through UniversalElement.compare, so additions
 * are deduplicated and removal finds an entry by content rather than by index.
 */
package valrevio.fileexplorer;

import java.util.ArrayList;

import valrevio.fileexplorer.zeroservice.UniversalElement;

public class ZeroClipBoard
{
	/**
	 * One stored entry: the element plus the index passed in with it, which getItemIdx returns.
	 */
	class ClipItem
	{
		UniversalElement	element;
		int								nWraperIdx;
	}
	
	boolean							mSelectedALL					= false;

	int								mClipID							= 0;
	ArrayList<ClipItem>				mClipList						= new ArrayList<ClipItem>();
	ArrayList<ClipItem>				mCacheList						= new ArrayList<ClipItem>();

	/**
	 * Replaces the whole clip list with this one entry and leaves the select-all flag as it was.
	 */
	public void updateClipItem(int nWraperIdx, UniversalElement element)
	{
		if (mClipList != null)
		{
			mClipList.clear();
			ClipItem newItem = new ClipItem();
			newItem.nWraperIdx = nWraperIdx;
			newItem.element = element;
			selected(mClipList, newItem);
		}
	}
	public void updateCacheItem(int nWraperIdx, UniversalElement element)
	{
		if (mCacheList != null)
		{
			mCacheList.clear();
			ClipItem newItem = new ClipItem();
			newItem.nWraperIdx = nWraperIdx;
			newItem.element = element;
			selected(mCacheList, newItem);
		}
	}
	
	public void setClipIdx(int nIdx)
	{
		mClipID = nIdx;
	}

	public int getClipIdx()
	{
		return mClipID;
	}

	private void setSelectedALLFlag(boolean bSelectedALL)
	{
		mSelectedALL = bSelectedALL;
	}

	public boolean getSelectedALLFlag()
	{
		return mSelectedALL;
	}

	/**
	 * Clears first, then adds every element without a duplicate check, giving each entry its list
	 * position as index. selectAll differs: it keeps existing entries and skips duplicates.
	 */
	public void selectedAll(ArrayList<UniversalElement> list)
	{
		int nNum = list.size();
		clean();
		for (int i = 0; i < nNum; i++)
		{
			ClipItem item = new ClipItem();
			item.element = new UniversalElement(list.get(i));
			item.nWraperIdx = i;
			mClipList.add(item);
		}
		setSelectedALLFlag(true);
	}

	public void selected(int nWraperIdx, UniversalElement element)
	{
		ClipItem item = new ClipItem();
		item.element = element;
		item.nWraperIdx = nWraperIdx;
		selected(mClipList, item);
	}

	/**
	 * A new entry built from the item's element is added only when no equal element is present, so
	 * selecting the same element twice leaves one entry with the first index.
	 */
	private void selected(ArrayList<ClipItem> clipList, ClipItem item)
	{
		int nIndex = exist(clipList, item.element);

		// check if exist
		if (nIndex < 0 && clipList != null)
		{
			ClipItem newRecord = new ClipItem();
			newRecord.element = new UniversalElement(item.element);
			newRecord.nWraperIdx = item.nWraperIdx;
			clipList.add(newRecord);
		}
	}

	public void unselected(int nWraperIdx, UniversalElement element)
	{
		ClipItem unselectedItem = new ClipItem();
		unselectedItem.element = element;
		unselectedItem.nWraperIdx = nWraperIdx;
		unselected(mClipList, unselectedItem);
	}

	/**
	 * A successful removal also clears the select-all flag.
	 */
	private void unselected(ArrayList<ClipItem> clipList, ClipItem item)
	{
		int nIndex = exist(item.element);
		// check if exist
		if (nIndex >= 0 && clipList != null && clipList.size() > nIndex)
		{
			clipList.remove(nIndex);
			setSelectedALLFlag(false);
		}
	}

	public int exist(UniversalElement file)
	{
		return exist(mClipList, file);
	}

	/**
	 * Linear scan that returns the position of the first entry whose element compares equal to
	 * file, or -1 for null input or no match.
	 */
	private int exist(ArrayList<ClipItem> clipList, UniversalElement file)
	{
		int nRet = -1;
		if (file != null && clipList != null)
		{
			int nNum = clipList.size();
			for (int i = 0; i < nNum; i++)
			{
				ClipItem temp = clipList.get(i);
				if (temp != null)
				{
					UniversalElement tempFile = temp.element;
					if (tempFile.compare(file))
					{
						nRet = i;
						break;
					}
				}
			}
		}
		return nRet;
	}

	public void clean()
	{
		if (mClipList != null)
		{
			mClipList.clear();
		}
		setSelectedALLFlag(false);
	}

	public void cleanCache()
	{
		if (mCacheList != null)
		{
			mCacheList.clear();
		}
	}

	public int getCacheNum()
	{
		int nRet = 0;
		if (mCacheList != null)
			nRet = mCacheList.size();

		return nRet;
	}

	public int getNum()
	{
		int nRet = 0;
		if (mClipList != null)
			nRet = mClipList.size();

		return nRet;
	}

	public UniversalElement getCacheItem(int index)
	{
		UniversalElement nRet = null;
		if (mCacheList != null && index >= 0 && index < mCacheList.size())
		{
			ClipItem temp = mCacheList.get(index);
			nRet = temp.element;
		}
		return nRet;
	}

	public UniversalElement getItem(int index)
	{
		UniversalElement nRet = null;
		if (mClipList != null && index >= 0 && index < mClipList.size())
		{
			ClipItem temp = mClipList.get(index);
			nRet = temp.element;
		}
		return nRet;
	}

	/**
	 * Returns the index stored with the entry at this position, not the position itself, or -1
	 * when out of range.
	 */
	public int getItemIdx(int index)
	{
		int nRet = -1;
		if (mClipList != null && index >= 0 && index < mClipList.size())
		{
			ClipItem temp = mClipList.get(index);
			nRet = temp.nWraperIdx;
		}
		return nRet;
	}

	/**
	 * A null or empty list leaves both the entries and the flag unchanged.
	 */
	public void selectAll(ArrayList<UniversalElement> list)
	{
		if (mClipList != null && list != null && list.size() > 0)
		{
			int nNum = list.size();
			for (int i = 0; i < nNum; i++)
			{
				UniversalElement temp = list.get(i);
				selected(i, temp);
			}
			setSelectedALLFlag(true);
		}
	}
}
