/*
 * Shows a single-choice list built from the GOFilterList extra and answers with that same list,
 * its current item replaced by the tapped row. A custom getView binds the rows, so the null item
 * gets its label and items may carry a colour swatch. The extra must be present. Pressing back
 * leaves the default cancelled result, and the caller keeps its own copy.
 */
package com.allevan.android.goevent.goframework.filter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the choices of the GOFilterList given in ARGS_FILTER_LIST, the current one checked. A tap
 * returns the list with the tapped choice as its current item, in the same extra.
 */
public class GOFilterPickerActivity extends Activity {
    public static final String ARGS_FILTER_LIST = "com.allevan.android.goevent.goframework.args.ARGS_FILTER_LIST";

    private GOFilterList filterList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterList = (GOFilterList) getIntent().getSerializableExtra(ARGS_FILTER_LIST);
        setTitle(filterList.getTitle());

        // 16dp in pixels, e.g. 32 px at density 2. It sizes the swatch, and half of it (16 px
        // there) spaces the swatch from the text.
        final int swatchSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<GOFilterPickerItem>(this, android.R.layout.simple_list_item_single_choice, filterList.getItems()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The null item ("all") has no toString for ArrayAdapter's own binding: rows are bound here.
                final TextView view = (TextView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(android.R.layout.simple_list_item_single_choice, parent, false));
                final GOFilterPickerItem item = getItem(position);
                view.setText(filterList.getItemText(item));
                ColorDrawable swatch = null;
                if (filterList.isDisplayItemColor() && item != null && item.getColor() != 0) {
                    swatch = new ColorDrawable(item.getColor());
                    // A ColorDrawable has no intrinsic size, so without these bounds
                    // setCompoundDrawables would draw nothing.
                    swatch.setBounds(0, 0, swatchSize, swatchSize);
                }
                // Setting null when there is no swatch clears the one a recycled row may still
                // carry.
                view.setCompoundDrawables(swatch, null, null, null);
                view.setCompoundDrawablePadding(swatchSize / 2);
                return view;
            }
        });
        // indexOf uses equals. The current item matches an element when it is one of them, since
        // the list and its current item travel in the same serialized object.
        list.setItemChecked(filterList.getItems().indexOf(filterList.getCurrentItem()), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the list directly, since the ListView has no header rows.
                filterList.setCurrentItem(filterList.getItems().get(position));
                setResult(RESULT_OK, new Intent().putExtra(ARGS_FILTER_LIST, filterList));
                finish();
            }
        });
        setContentView(list);
    }
}
