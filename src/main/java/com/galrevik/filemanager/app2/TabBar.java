/*
 * Builds a horizontal bar of weighted tabs, each inflated from a node layout and kept in a
 * SparseArray under a caller-chosen id. The first node added starts highlighted, and later nodes
 * show a separator. A click on a node's clickable area reports its id to the OnEventListener, but
 * the highlight changes only when the caller calls setSelect.
 */
package com.galrevik.filemanager.app2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrevik.filemanager.R;

public class TabBar extends LinearLayout {

	/**
	 * Keyed by caller-chosen id; setSelect walks it to highlight one node and clear the rest.
	 */
	private SparseArray<TabBarNode> mNodeArray = null;
	private OnEventListener mOnEventListener = null;
	/**
	 * Id last passed to setSelect; it stays 0 until then, because addNode does not update it.
	 */
	private int mSelectedItemId = 0;

	private class TabBarNode {
		private RelativeLayout mViewNode = null;
		private View mViewSepartor = null;
		private TextView mTextView = null;

		public TabBarNode(Context context, int nTag, RelativeLayout relativeLayout,
				boolean blFirstNode) {
			mViewNode = relativeLayout;
			mViewNode.setTag(Integer.valueOf(nTag));

			if (mViewNode != null) {
				mViewSepartor = mViewNode.findViewById(R.id.idTabBarSepartor);
				mTextView = (TextView) mViewNode.findViewById(R.id.idTabBarText);
				if (blFirstNode == true) {
					setSelected(true);
				} else {
					mViewSepartor.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * A selected node takes the pressed colour; an unselected one gets colour 0, a fully
		 * transparent background.
		 */
		public void setSelected(boolean blSelected) {
			int nColorId = 0;
			if (blSelected == true) {
				nColorId = R.color.tabBarNodePressed;
			}

			if (nColorId != 0) {
				mViewNode.setBackgroundColor(getResources().getColor(nColorId));
			} else {
				mViewNode.setBackgroundColor(0);
			}
		}

		public void setNodeText(String strText) {
			mTextView.setText(strText);
		}
	}

	public TabBar(Context context) {
		super(context);

		if (mNodeArray == null) {
			mNodeArray = new SparseArray<TabBarNode>();
		}
	}

	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (mNodeArray == null) {
			mNodeArray = new SparseArray<TabBarNode>();
		}
	}

	public void addNode(int nNodeId, String strNodeText) {
		RelativeLayout rl = (RelativeLayout) View.inflate(
				getContext(), R.layout.layout_tabbar_node, null);

		// WRAP_CONTENT width with weight 1 makes the nodes share the bar's spare width equally.
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT, 1);
		super.addView(rl, lp);

		// Only the node added while the array is empty starts highlighted and without a separator.
		boolean blFirstNode = (mNodeArray.size() == 0);
		TabBarNode newNode = new TabBarNode(getContext(), nNodeId, rl,
				blFirstNode);
		newNode.setNodeText(strNodeText);

		mNodeArray.put(nNodeId, newNode);

		RelativeLayout rlClickableArea = (RelativeLayout) rl
				.findViewById(R.id.idClickableArea);
		// The click handler reads the id back from this tag, so the listener receives the node id
		// rather than a position.
		rlClickableArea.setTag(Integer.valueOf(nNodeId));
		rlClickableArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mOnEventListener != null) {
					int nItemId = (Integer) view.getTag();
					mOnEventListener.onItemClick(nItemId);
				}
			}
		});
	}

	/**
	 * Visits every node so that only the matching one stays highlighted, or none for an unknown
	 * id; mSelectedItemId is stored either way.
	 */
	public void setSelect(int nItemId) {
		TabBarNode tabBarNode = null;
		for (int i = 0; i < mNodeArray.size(); i++) {
			if (mNodeArray.keyAt(i) == nItemId) {
				tabBarNode = mNodeArray.valueAt(i);
				tabBarNode.setSelected(true);
			} else {
				tabBarNode = mNodeArray.valueAt(i);
				tabBarNode.setSelected(false);
			}
		}
		mSelectedItemId = nItemId;
	}

	public int getSelect() {
		return mSelectedItemId;
	}

	/**
	 * A null listener is ignored, so once a listener is set it cannot be cleared.
	 */
	public void setOnEventListener(OnEventListener listener) {
		if (listener != null) {
			mOnEventListener = listener;
		}
	}

	public static abstract class OnEventListener {
		public abstract void onItemClick(int nItemId);
	}
}
