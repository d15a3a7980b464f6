/*
 * Adapts a list of Item objects for a list view. Its row count can be limited to the leading run
 * of enabled items.
 */
package lanbetra.startupmanager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class ListViewItem extends BaseAdapter {
	public List<Item> src;
	private int size;
	public View[] myView;
	private boolean isSystem;
	public ListViewItem(List<Item> src,boolean isSystem) {
		this.src=src;
		this.size=src.size();
		myView=new View[this.size];
		this.isSystem=isSystem;
	}
	/**
	 * true limits the count to the enabled items before the first disabled one: [on, on, off, on]
	 * gives 2, all on gives the full size, and an empty list gives 0. false restores the full
	 * size.
	 */
	public void setSize(boolean isChecked){
		int countStar=0;
		for(int i=0;i<this.src.size();i++)
		{
			countStar=i;
			if(!src.get(i).isEnable)
				break;
			if(i==this.src.size()-1)
			    countStar++;
		}
		this.size=isChecked?countStar:this.src.size();

	}
	@Override
	public int getCount() {
		return this.size;
	}

	@Override
	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
