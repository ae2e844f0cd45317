/*
 * Shows any list in a spinner. Each item and each drop-down entry is drawn as a standard spinner
 * row in a monospace font and labelled by the item's toString().
 */
package org.cynodor.coffeecounter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

public class CustomAdapter<T> extends ArrayAdapter<T> {
    List<T> list;
    Context context;

    public CustomAdapter(Context context, List<T> objects) {
        super(context, 0, objects);
        this.context = context;
        list = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Inflates a fresh row on each call and ignores convertView. position is expected to lie
     * within list, since list.get throws for any other index.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressWarnings("ConstantConditions")
        View row = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        TextView label = row.findViewById(android.R.id.text1);
        label.setTypeface(Typeface.MONOSPACE);
        label.setText(list.get(position).toString());
        return row;
    }
}
