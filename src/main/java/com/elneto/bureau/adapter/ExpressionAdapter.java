package com.elneto.bureau.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.elneto.bureau.R;

import java.util.List;

/**
 * Emoji grid: each item is the name of a drawable (ee_1 ... ee_35, or "delete_expression" for
 * the delete key), shown as an image.
 */
public class ExpressionAdapter extends ArrayAdapter<String> {

    public ExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_expression, null);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);
        String filename = getItem(position);
        int resId = getContext().getResources().getIdentifier(filename, "drawable",
                getContext().getPackageName());
        imageView.setImageResource(resId);
        return convertView;
    }
}
