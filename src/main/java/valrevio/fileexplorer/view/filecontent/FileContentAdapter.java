/*
 * Binds file-list rows through SimpleAdapter, turning string image values into thumbnails decoded
 * from file paths, optionally with a check mark drawn over them. When thumbnails are enabled,
 * getView keeps one IconView per row position in m_IconViewList. setIconBitmap fills in bitmaps
 * later, and getView reapplies them when rows are redrawn. setIconViewResourceId must be set so
 * getView can find each row's icon view.
 */
package valrevio.fileexplorer.view.filecontent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import valrevio.fileexplorer.R;
import valrevio.fileexplorer.zeroservice.CommonFile;
import valrevio.fileexplorer.zeroservice.UniversalElement;

public class FileContentAdapter extends SimpleAdapter {

	// Data
	Context m_Context = null;
	int m_nInflatLayout = 0;
	int m_nIconViewID = 0;
	private int m_nThumbW = 96;
	private int m_nThumbH = 96;
	
	boolean m_bThumbnailEnable = false;
	final String m_sInternalIconCheckTag = new String("check_id@");
	ArrayList<IconView> m_IconViewList = new ArrayList<IconView>();
	
	public class IconView
	{
		public ImageView imageView;
		public Bitmap bmIcon;
		int index;
	};

	public FileContentAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {

		super(context, data, resource, from, to);
		m_Context = context;
		m_nInflatLayout = resource;
	}

	private ImageView newImageView()
	{
		ImageView result = null;
		if ( m_Context != null )
		{

			result = new ImageView(m_Context);
		
		}
		return result;
	}
	
	public void setViewImage(ImageView v, String value) 
	{	
		String sKey = new String("");
		boolean bExternalIcon = false;
		Bitmap bmCheck = null;

		// A value of "check_id@/sdcard/a.png" gives the path "/sdcard/a.png", shown as the
		// background with the check icon on top. Without the prefix, the whole value is the path.
		if ( (value.length() >= m_sInternalIconCheckTag.length()) &&
			 m_sInternalIconCheckTag.length() > 0 &&
			 value.substring(0, m_sInternalIconCheckTag.length()).equals(m_sInternalIconCheckTag) ) 
		{	
			sKey = value.substring(m_sInternalIconCheckTag.length());
			bExternalIcon = true;
			bmCheck = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.ic_check);
		}
		else if ( (value.length() >= m_sInternalIconCheckTag.length()) &&
				  (m_sInternalIconCheckTag.length() > 0) &&
			 	  (value.substring(0, m_sInternalIconCheckTag.length()).equals(m_sInternalIconCheckTag)) ) 
		{	
			int id = Integer.parseInt(value.substring(m_sInternalIconCheckTag.length()));
		
			ImageView viewBackground = newImageView();
			viewBackground.setImageResource(id);
			bmCheck = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.ic_check);
			v.setImageBitmap(bmCheck);
			v.setBackgroundDrawable(viewBackground.getDrawable());
			return;
		}	
		else if ( (value.length() >= m_sInternalIconCheckTag.length()) &&
				  (m_sInternalIconCheckTag.length() > 0) &&
			 	  (value.substring(0, m_sInternalIconCheckTag.length()).equals(m_sInternalIconCheckTag)) ) 
		{	
			sKey = value.substring(m_sInternalIconCheckTag.length());
			bExternalIcon = true;
		}
		else 
		{
			sKey = value;
		}
		
		Bitmap bitmap = null;
		try
		{
			UniversalElement temp = new UniversalElement();
			temp.szAccountType = "//";
			temp.path = sKey;
			bitmap = decodeThumbBitmap(temp);
		}
		catch( Exception e)
		{;} 
		
		if (bitmap != null)
		{
			v.setBackgroundDrawable(null);
			if ( bExternalIcon )
			{
				if ( bmCheck != null )
				{
					ImageView viewBackground = newImageView();
					viewBackground.setImageBitmap(bitmap);
					v.setBackgroundDrawable(viewBackground.getDrawable());
					v.setImageBitmap(bmCheck);
				}
				else
				{
					v.setImageBitmap(bitmap);
				}
			}
			else
			{
				// Plain thumbnails are stretched to m_nThumbW by m_nThumbH pixels (96 by 96 by
				// default).
				int w = m_nThumbW;;
				int h = m_nThumbH;;
				Bitmap newBitmap = zoomImg(bitmap, w, h);
				// createBitmap can return its source unchanged, and that bitmap must not be
				// recycled while it is still displayed.
				if( newBitmap != null && newBitmap != bitmap )
				{
					bitmap.recycle();
					v.setImageBitmap(newBitmap);
				}
				else
				{
					v.setImageBitmap(bitmap);
				}
			}
		}	
	}

	public Bitmap decodeThumbBitmap(UniversalElement element)
	{
		Bitmap result = null;
		if ( element != null )
		{
			if (element.path.length() > 0 )
			{
				CommonFile f = new CommonFile(element);

				// The first pass reads only the dimensions. The stream is opened again for the
				// real decode because the first pass consumed it.
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				InputStream bounds = f.getInputStream();
				BitmapFactory.decodeStream(bounds, null, o);
				try
				{
					bounds.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				int REQUIRED_SIZE = 48;

				// Find the correct scale value. It should be the power of 2.
				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;
				// Halves the size while both halves stay at least 48. For 1000x800: 500x400,
				// 250x200, 125x100, 62x50, giving scale 16, because 31 would fall below 48.
				while (true)
				{
					if (width_tmp / 2 < REQUIRED_SIZE
							|| height_tmp / 2 < REQUIRED_SIZE)
					{
						break;
					}
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}

				// Decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				InputStream is = f.getInputStream();

				result = BitmapFactory.decodeStream(is, null, o2);
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Width and height are scaled separately, so aspect ratio is not kept. Going from 62x50 to
	 * 96x96 uses factors of about 1.55 and 1.92.
	 */
	public Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}

	public void setInflatLayout(int layout)
	{;
		m_nInflatLayout = layout;
	}
	
	public void setThumbSize(int nWidth, int nHeight)
	{;
		m_nThumbW = nWidth;
		m_nThumbH = nHeight;
	}
	
	@Override
	public void setViewImage(ImageView v, int value) {
		// A resource id of 0 hides the view. The background is cleared so a check-mark background
		// from an earlier binding does not remain on a reused row view.
		if ( value == 0 )
		{
			v.setVisibility(View.GONE);
		}
		else
		{
			v.setVisibility(View.VISIBLE);
		}
		v.setBackgroundDrawable(null);
		super.setViewImage(v, value);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{;
		View tempView = super.getView(position, convertView, parent);
		
		if ( m_bThumbnailEnable && (tempView != null) )
		{;
			ImageView imageView = (ImageView) tempView.findViewById(m_nIconViewID);
			if ( imageView != null )
			{;
				// A row with a stored bitmap gets it back, sized to the thumbnail dimensions
				// converted from dp. Otherwise the row's view is registered so a bitmap can be
				// attached later.
				IconView old = getIconView(position);
				if ( (old != null) && (old.bmIcon != null) )
				{;
					imageView.setImageBitmap(old.bmIcon);
					ViewGroup.LayoutParams param = imageView.getLayoutParams();
					param.width= convertDp2Px(m_nThumbW);
					param.height= convertDp2Px(m_nThumbH);
				}
				else
				{;
					addIconView(imageView, position);
				}
			}
		}

		return tempView;
	}
	
	/**
	 * Multiplies by density, so it turns dp to pixels: 96 at density 2.0 gives
	 * 192.
	 */
	public int convertDp2Px(int dp)
	{;
		final float d = m_Context.getResources().getDisplayMetrics().density;
		return (int) (dp * d);
	} 
	
	public void setIconViewResourceId(int nID)
	{;
		m_nIconViewID = nID;
	}
	
	public void resetIconViewList()
	{;
		m_IconViewList.clear();
	}
	
	public IconView getIconView(int index)
	{;
		IconView result = null;
		// Returns null for positions not yet registered.
		if ( (index >= 0) && (index < m_IconViewList.size()) )
		{;
			result = m_IconViewList.get(index);
		}
		return result;
	}
	
	public void setIconBitmap(int index,  Bitmap bmp)
	{;
		// Indexes beyond the registered rows are ignored, so a bitmap for a row never passed
		// through getView is dropped.
		if ( (index >= 0) && (index < m_IconViewList.size()) )
		{;
			IconView temp = m_IconViewList.get(index);
			temp.bmIcon = bmp;
		}
	}
	
	@Override
	public void notifyDataSetChanged()
	{
	     super.notifyDataSetChanged();
	}
	
	/**
	 * Rows are often requested repeatedly, so an existing entry for a row only gets its view
	 * replaced; a row first requested past the end gets empty entries for the rows before it, so
	 * list position always matches row index.
	 */
	private void addIconView(ImageView view, int index)
	{;
		boolean bHandled = false;
		if ( index < m_IconViewList.size() )
		{
			IconView temp = m_IconViewList.get(index);
			if ( temp.index == index )
			{
				temp.imageView = view;
				bHandled = true;
			}
		}
		
		if ( !bHandled )
		{
			// With 2 entries and index 5, empty entries are added for rows 2, 3 and 4 before entry
			// 5.
			while ( m_IconViewList.size() < index )
				addIconView(null, m_IconViewList.size());
			IconView temp = new IconView();
			
			temp.imageView = view;
			temp.index = index;
			temp.bmIcon = null;
			m_IconViewList.add(temp);
		}
	}
	
	public void EnableThumbnail(boolean bEnable)
	{;
		m_bThumbnailEnable = bEnable;
	}
	
	public boolean isEnableThumbnail()
	{;
		return m_bThumbnailEnable;
	}
}
