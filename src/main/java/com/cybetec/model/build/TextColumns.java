/*
 * Holds text values keyed by column id in a map that is created only on the first update, so an
 * unused instance carries no map. Every reader treats the absent map as empty, and makeCopy gives
 * the copy its own value objects, so later edits to one side's values do not show in the other.
 */
package com.cybetec.model.build;

import android.text.SpannableStringBuilder;

import java.util.HashMap;
import java.util.Map;

public class TextColumns {

    private Map<String, CharSequence> mTextColumns;


    public boolean has(String id) {
        return mTextColumns != null && mTextColumns.containsKey(id);
    }

    public void update(String id, CharSequence value) {
        if (mTextColumns == null) {
            mTextColumns = new HashMap<String, CharSequence>();
        }
        mTextColumns.put(id, value);
    }

    public CharSequence get(String id) {
        return mTextColumns != null ? mTextColumns.get(id) : null;
    }

    public boolean isEmpty() {
        return mTextColumns == null || mTextColumns.size() == 0;
    }

    /**
     * Makes a copy with its own copies of the column values.
     */
    public TextColumns makeCopy() {
        TextColumns result = new TextColumns();
        if (mTextColumns != null) {
            result.mTextColumns = new HashMap<String, CharSequence>(mTextColumns.size());
            for (Map.Entry<String, CharSequence> entry : mTextColumns.entrySet()) {
                CharSequence value = entry.getValue();
                // Values that are not String become SpannableStringBuilder copies, which keep the
                // text and any spans of the source.
                if (value instanceof String) {
                    value = new String((String) value);
                } else {
                    value = new SpannableStringBuilder(value);
                }
                result.mTextColumns.put(entry.getKey(),value);
            }
        }

        return result;
    }
}
