/*
 * Flattens several child adapters into one list, each section optionally preceded by a header row
 * whose view comes from the headers ArrayAdapter. addSection records the adapter in sections, the
 * title in headers and the flag in headersVisible, all in insertion order, and subscribes the
 * shared observer so any child change refreshes this adapter. getItem, getItemViewType and getView
 * all walk the sections in that order, subtracting each section's row count from the position
 * until it lands inside one. getCount and getViewTypeCount must agree with that walk.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.mx.utils.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter implements ObservableAdapter {

	/**
	 * Insertion order matters: every position lookup walks this map in order, and getView relies
	 * on that order to index headers.
	 */
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();

	public final ArrayAdapter<String> headers;

	public final static int TYPE_SECTION_HEADER = 0;

	/**
	 * addSection fills this together with sections, so every section key has an entry; lookups
	 * unbox it without a null check.
	 */
	public final Map<String, Boolean> headersVisible = new LinkedHashMap<String, Boolean>();

	private static final String LOGTAG = "SeparatedListAdapter";

	public SeparatedListAdapter(Context context, int streamType) {
		super();
		headers = new ArrayAdapter<String>(context, streamType);
	}

	public void addSection(String section, Adapter adapter,
			boolean headerVisibleFlag) {
		headers.add(section);
		sections.put(section, adapter);
		headersVisible.put(section, headerVisibleFlag);
		// This registration is what lets a child's onChanged reach this adapter's listeners
		// through mDataSetObserver.
		adapter.registerDataSetObserver(mDataSetObserver);
	}

	/**
	 * Forwards to each child that itself implements ObservableAdapter; other children are skipped.
	 */
	public void removeObserver() {
		for (Map.Entry<String, Adapter> e : sections.entrySet()) {
			if (e.getValue() instanceof ObservableAdapter) {
				ObservableAdapter ea = (ObservableAdapter) e.getValue();
				ea.removeObserver();
			}

		}
	}

	public void clear() {
		headers.clear();
		sections.clear();
		headersVisible.clear();
		notifyDataSetInvalidated();
	}

	/**
	 * Returns the section title String for a visible header row, the child's item otherwise, and
	 * null past the end. Example: section A with 3 items and a visible header, then B with 2 items
	 * and a hidden header; position 4 misses A (relative 3 is not below 3), drops by 4 to 0, and
	 * returns B's item 0.
	 */
	public Object getItem(int position) {
		Object item = null;
		for (String section : this.sections.keySet()) {
			Adapter adapter = this.sections.get(section);
			boolean headerVisibleFlag = this.headersVisible.get(section)
					.booleanValue();
			int size = adapter.getCount();
			int relativeSize = size;
			int relativePosition = position;
			if (headerVisibleFlag) {
				relativeSize = relativeSize + 1;
				if (position == 0) {
					item = section;
					break;
				}
				relativePosition = position - 1;
			}
			if (relativePosition < size) {
				item = adapter.getItem(relativePosition);
				break;
			}
			position -= relativeSize;
		}
		return item;
	}

	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (Adapter adapter : this.sections.values()) {
			total += adapter.getCount() + 1;
		}

		// remove count for headers not visible
		for (String section : this.headersVisible.keySet()) {
			boolean headerVisibleFlag = this.headersVisible.get(section)
					.booleanValue();
			if (!headerVisibleFlag) {
				total--;
			}
		}

		// For the example in getItem this gives (3+1)+(2+1)-1 = 6 rows.
		return total;
	}

	/**
	 * All header rows share one type, so it is counted once however many sections show a header.
	 */
	@Override
	public int getViewTypeCount() {
		// total all sections, plus one for headers if any is visible
		int total = 0;
		for (Adapter adapter : this.sections.values()) {
			total += adapter.getViewTypeCount();
		}

		for (String section : this.headersVisible.keySet()) {
			boolean headerVisibleFlag = this.headersVisible.get(section)
					.booleanValue();
			if (headerVisibleFlag) {
				total++; // add back one count for the section headers
				break;
			}
		}

		return total;
	}

	/**
	 * When any header is visible, type 0 is reserved for headers and each child's types are
	 * shifted past it and past all earlier children's types. Example: A has 1 type, B has 2, and a
	 * header is visible: type starts at 1, A's items get 1, and B's items get 2 or 3.
	 */
	@Override
	public int getItemViewType(int position) {
		int ret = Adapter.IGNORE_ITEM_VIEW_TYPE;

		int type = 0;

		// add back in the view type count for section header if it's visible
		for (String section : this.headersVisible.keySet()) {
			boolean headerVisibleFlag = this.headersVisible.get(section)
					.booleanValue();
			if (headerVisibleFlag) {
				type++;
				break;
			}
		}

		for (String section : this.sections.keySet()) {
			Adapter adapter = this.sections.get(section);
			boolean headerVisibleFlag = this.headersVisible.get(section)
					.booleanValue();
			int size = adapter.getCount();
			int relativeSize = size;
			int relativePosition = position;

			if (headerVisibleFlag) {
				relativeSize = relativeSize + 1;
				if (position == 0) {
					ret = TYPE_SECTION_HEADER;
					break;
				}
				relativePosition = position - 1;
			}
			if (relativePosition < size) {
				ret = type + adapter.getItemViewType(relativePosition);
				break;
			}
			// Both counters advance together, so position stays relative to the next section and
			// type points at that section's first type slot.
			position -= relativeSize;
			type += adapter.getViewTypeCount();
		}

		Log.e(LOGTAG, "getItemViewType(" + position + ") = " + ret
				+ " getViewTypeCount()=" + getViewTypeCount());
		return ret;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * With no visible header, type 0 belongs to a child's items, so the header comparison is
	 * skipped and every row is enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		boolean isPlaceIndicator = false;
		for (String section : this.headersVisible.keySet()) {
			boolean headerVisibleFlag = this.headersVisible.get(section)
					.booleanValue();
			if (headerVisibleFlag) {
				isPlaceIndicator = true;
				break;
			}
		}
		boolean enable = true;
		if (isPlaceIndicator) {
			enable = (TYPE_SECTION_HEADER != getItemViewType(position));
		}
		if (enable) {
			Log.e(LOGTAG, "isEnabled position " + position + " true");

		} else {
			Log.e(LOGTAG, "isEnabled position " + position + " false");

		}
		return enable;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (String section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			boolean headerVisibleFlag = this.headersVisible.get(section)
					.booleanValue();
			int size = adapter.getCount();
			int relativePosition = position;
			int relativeSize = size;

			if (headerVisibleFlag) {
				relativeSize = relativeSize + 1;
				if (position == 0) {
					// sectionnum indexes headers, which received titles in the same order the map
					// iterates.
					return (headers.getView(sectionnum, convertView, parent));
				}
				relativePosition = position - 1;
			}
			if (relativePosition < size) {
				return (adapter.getView(relativePosition, convertView, parent));
			}
			position -= relativeSize;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Only onChanged is forwarded; a child's invalidation does not reach this adapter's listeners.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};
}
