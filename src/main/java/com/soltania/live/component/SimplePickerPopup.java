/*
 * A dropdown popup that lists strings, colours the row at a given index as selected, and reports a
 * tapped row to a listener before it closes. show stores the list, index and listener in fields,
 * opens the window under the anchor, then builds a new adapter on the content view's list. The row
 * renderer and the click handler read those fields, and dismiss clears the listener and list, so a
 * tap after closing reports nothing.
 */
package com.soltania.live.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.soltania.live.R;

import java.util.List;

public class SimplePickerPopup extends PopupWindow {
    private Context context;
    private List<String> items;
    private ISelectionListener listener;
    /**
     * Row to highlight and scroll to; the adapter compares each position with it at draw time, so
     * no row is highlighted if it is out of range.
     */
    private int selectedIndex;

    public SimplePickerPopup(Context context) {
        // The content is inflated with no parent, and the window's fixed width and height come
        // from dimension resources.
        super(LayoutInflater.from(context).inflate(R.layout.dialog_simple_picker, null),
                context.getResources().getDimensionPixelOffset(R.dimen.setting_popup_width),
                context.getResources().getDimensionPixelOffset(R.dimen.setting_popup_height));

        this.context = context;
        setOutsideTouchable(true);
        setFocusable(true);
        // PopupWindow on some platforms honours outside touches only when a background is set, so
        // an empty drawable is given.
        setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void dismiss() {
        // Clearing these makes the click handler's null check skip the callback for any tap that
        // arrives after closing.
        listener = null;
        items = null;

        super.dismiss();
    }

    public void show(View anchor,
                     List<String> items,
                     int selectedIndex,
                     ISelectionListener listener) {
        this.selectedIndex = selectedIndex;
        this.listener = listener;
        this.items = items;

        showAsDropDown(anchor, 0, 0);
        // The list is built after the window is shown; each call replaces the adapter, so the rows
        // always match the latest list passed in.
        setupList();
    }

    private void setupList() {
        // Rows come from item_preview_size with text in text1; getView recolours reused rows both
        // ways, because a recycled view may carry the selected colours.
        ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.item_preview_size, R.id.text1, items) {
            @Override
            @NonNull
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                int textColor = selectedIndex == position ?
                        ContextCompat.getColor(getContext(), R.color.settings_orange) :
                        Color.WHITE;
                ((TextView) view).setTextColor(textColor);

                int backgroundColor = selectedIndex == position ?
                        ContextCompat.getColor(getContext(), R.color.settings_popup_selected_item_back) :
                        Color.TRANSPARENT;

                view.setBackgroundColor(backgroundColor);
                return view;
            }
        };

        ListView listView = getContentView().findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // The listener gets the same list instance and the tapped position; dismiss then runs
        // whether or not a listener was set.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            if (listener != null)
                listener.onSelected(items, i);

            dismiss();
        });

        // Puts the selected row at the top of the visible list.
        listView.setSelectionFromTop(selectedIndex, 0);
    }

    public interface ISelectionListener {
        void onSelected(List<String> items, int index);
    }
}
