/*
 * Adapts two parallel lists to an ExpandableListView: groups holds one ListItem per group row, and
 * children holds, at the same index, the ListItems under that group. Each row is inflated from the
 * layout id in its item's rowType1. Text is bound only for child rows using AppUtils.listRowLayout
 * and group rows using AppUtils.categoryRowLayout.
 */
package hk.edu.garderio.aic.basic.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppUtils;

import hk.cuhk.edu.aic.basic.R;

import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<ListItem> groups;
	/**
	 * Needs an entry, possibly an empty list, for every group index, since getChildrenCount reads
	 * children.get(groupPosition).
	 */
	private ArrayList<ArrayList<ListItem>> children;

	public ExpandableListAdapter(
			Context context, ArrayList<ListItem> groups,
			ArrayList<ArrayList<ListItem>> children)
	{
		this.context = context;
		this.groups = groups;
		this.children = children;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions within the group.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ListItem content = (ListItem) this.getChild(groupPosition,
				childPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A layout is inflated only when there is no view to recycle, so a recycled view keeps
			// the layout it was created with. Passing null as the parent means the layout root's
			// own layout parameters are not applied.
			convertView = infalInflater.inflate(content.rowType1, null);
		}
		// Rows with any other layout are returned as inflated, with no data bound.
		if(content.rowType1== AppUtils.listRowLayout){
			// Get your views here
			final TextView leftCTitle = (TextView) convertView.findViewById(R.id.ll_title);
			final TextView leftFileDesc = (TextView) convertView.findViewById(R.id.ll_fileDesc);
			final TextView leftFileType = (TextView) convertView.findViewById(R.id.ll_fileType);

			String content_left_item_1 = content.title;
			// A null title leaves the previous text on a recycled row.
			if ( (content_left_item_1 != null) && (leftCTitle != null) ) {
				leftCTitle.setText( content_left_item_1 );
			}

			String content_left_item_2 = content.description;
			if ( (content_left_item_2 != null) && (leftFileDesc != null) ) {
				// An empty description hides the field, and a non-empty one shows it again on a
				// recycled row; a null one leaves the view as it was.
				if(!content_left_item_2.isEmpty()) {
					leftFileDesc.setText(content.description);
					leftFileDesc.setVisibility(View.VISIBLE);
				}
				else leftFileDesc.setVisibility(View.GONE);
			}

			String content_left_item_3 = content.fileType;
			if ( (content_left_item_3 != null) && (leftFileType != null) ) {
				// replaceAll takes a regex; "/n" matches the literal characters slash and n, so
				// "abc/n" shows as "abc".
				leftFileType.setText( content_left_item_3.replaceAll("/n", "") );
			}

		}



		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ListItem content = (ListItem) this.getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(content.rowType1, null);
		}
		if(content.rowType1== AppUtils.categoryRowLayout){
			// Get your views here
			final TextView leftCTitle = (TextView) convertView.findViewById(R.id.txtCname);
			final ImageView arrow = (ImageView) convertView.findViewById(R.id.indicator);

			String content_left_item_1 = content.title;
			if ( (content_left_item_1 != null) && (leftCTitle != null) ) {
				leftCTitle.setText( content_left_item_1 );
			}

			// The indicator turns 90 degrees while expanded and resets to 0 when collapsed, which
			// recycled views also need.
			if (isExpanded) {
				arrow.setRotation(90);
			} else {
				arrow.setRotation(0);
			}
		}

		return convertView;


	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
