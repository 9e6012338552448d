package valrevio.fileexplorer;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The adapter of the toolbar, the history list and the custom context menu: a SimpleAdapter over
 * maps of PIC, TITLE and TITLE_HIGHLIGHT values.
 */
public class MySimpleAdapter extends SimpleAdapter
{
	/**
	 * Adds nothing to SimpleAdapter: the i-th key in from is bound to the i-th view id in to.
	 */
	public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to)
	{
		super(context, data, resource, from, to);
	}
}
