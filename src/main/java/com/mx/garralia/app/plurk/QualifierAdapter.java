/*
 * Builds a spinner adapter from a string-array resource and gives each row, both closed and
 * dropped down, the background colour of the qualifier at the same position in QualifierUtils'
 * word list, so the label array has to line up with R.array.plurk_qualifiers_values in order and
 * length.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.jplurk.Qualifier;

/**
 * Spinner adapter over the qualifier labels; each row shows its qualifier's colour.
 */
public class QualifierAdapter extends ArrayAdapter<CharSequence> {

	public QualifierAdapter(Context context, int textViewResId, CharSequence[] labels) {
		super(context, textViewResId, labels);
	}

	public static QualifierAdapter createFromResource(Context context, int textArrayResId, int textViewResId) {
		return new QualifierAdapter(context, textViewResId, context.getResources().getTextArray(textArrayResId));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return colour(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return colour(super.getDropDownView(position, convertView, parent), position);
	}

	private View colour(View v, int position) {
		// The position indexes the qualifier words, not the labels, so a reordered label array
		// colours rows wrongly and a longer one throws ArrayIndexOutOfBoundsException past the
		// last word.
		Qualifier q = Qualifier.fromString(QualifierUtils.values(getContext())[position].toString());
		// ColorUtils.getColor yields a colour resource id, which is resolved here to the actual
		// colour value.
		v.setBackgroundColor(getContext().getResources().getColor(ColorUtils.getColor(q)));
		return v;
	}
}
