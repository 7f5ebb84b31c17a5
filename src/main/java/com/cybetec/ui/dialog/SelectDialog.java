/*
 * Titled list dialog in which each Item supplies a row title and an optional click listener.
 * ItemsAdapter renders rows from the list held in mItems. A row tap dismisses the dialog before
 * running that item's listener. The dialog closes on outside touches and follows the full-screen
 * preference.
 */
package com.cybetec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cybetec.Preferences;
import com.cybetec.R;

import java.util.List;

/**
 * A dialog shown for displaying a list of items (title and onClickListener callback).
 */
public class SelectDialog extends Dialog {

    private List<Item> mItems;

    public SelectDialog(Context context, String title, final List<Item> items) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mItems = items;

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.select_list, null);
        ListView list = (ListView) layout.findViewById(R.id.select_list);
        list.setAdapter(new ItemsAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the listener runs. The listener receives a null
                // View rather than the tapped row, so it must not use its argument.
                dismiss();
                Item item = items.get(position);
                // Items with a null listener just close the dialog.
                if (item.listener != null) {
                    item.listener.onClick(null);
                }
            }
        });
        ((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
        // MATCH_PARENT content makes the inflated layout fill the dialog window.
        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setCanceledOnTouchOutside(true);
        if (Preferences.getInstance().isFullscreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Plain holder for a row; the listener may be null.
     */
    public static class Item {
        public Item(String title, View.OnClickListener listener) {
            this.title = title;
            this.listener = listener;
        }

        public String title;
        public View.OnClickListener listener;
    }

    private class ItemsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions; the items have no stable ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only their title text is reset.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.select_list_item,
                        parent, false);
            }
            Item item = (Item) getItem(position);
            TextView text = (TextView) convertView.findViewById(R.id.select_title);
            text.setText(item.title);
            return convertView;
        }

    }

}
