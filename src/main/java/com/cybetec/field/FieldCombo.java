/*
 * Single choice from a set of FieldComboItem options, optionally persisted in shared preferences
 * as the chosen option's position in the set's iteration order. The option set can arrive after
 * creation, so a code requested early is parked and applied by onValuesSetAppears, which first
 * restores the saved position. A one-option set always yields that option. The server gets the
 * option code, while the display shows its name or a hint.
 */
package com.cybetec.field;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.cart.ProductDataItem;

import java.util.Iterator;
import java.util.Set;

public class FieldCombo extends FieldBase implements ICombo {
    private Set<FieldComboItem> mValuesSet;
    private FieldComboItem mValue;
    private final boolean mSave;
    private String mInitValueCode;
    private String mHint;

    public FieldCombo(FieldName name, boolean save) {
        super(name);
        mSave = save;
    }

    public FieldCombo(FieldName name, boolean save, Set<FieldComboItem> itemsSet) {
        super(name);
        mSave = save;
        mValuesSet = itemsSet;
    }

    /**
     * The selection is read through the current set each time: with one option that option wins
     * and any stored choice is dropped; otherwise the stored choice counts only while it is still
     * in the set.
     */
    public FieldComboItem getValue() {
        FieldComboItem result = null;
        Set<FieldComboItem> set = getValuesSet();
        if (set != null) {
            if (set.size() == 1) {
                mValue = null;
                result = set.toArray(new FieldComboItem[set.size()])[0];
            }
            else if (mValue != null && set.contains(mValue)) {
                result = mValue;
            }
        }
        return result;
    }

    public void setValue(FieldComboItem item) {
        mValue = item;
        saveValue();
    }

    private void saveValue() {
        if (mSave) {
            SharedPreferences.Editor ed = FieldManager.getInstance().getPrefs().edit();
            if (mValue != null) {
                int id = -1;
                int i = 0;
                for (FieldComboItem v : getValuesSet()) {
                    // Matching is by identity, and the stored index is the loop position, so
                    // restoring relies on the set iterating in the same order later.
                    if (v == mValue) {
                        id = i;
                        break;
                    }
                    i++;
                }
                if (id != -1) {
                    ed.putInt(name, id);
                }
                else {
                    // A selection missing from the set is not persisted, and any older saved index
                    // is removed.
                    ed.remove(name);
                }
            }
            else {
                ed.remove(name);
            }
            ed.commit();
        }
    }

    public void onValuesSetAppears() {
        if (mSave) {
            // -1 means nothing saved, which setDefaultValue rejects as out of range.
            int id = FieldManager.getInstance().getPrefs().getInt(name, -1);
            setDefaultValue(id);
        }
        // A pending code runs after the saved index, so it overrides the restored choice.
        if (mInitValueCode != null) {
            setValueByCode(mInitValueCode);
            mInitValueCode = null;
        }
    }

    // sets the value by its index unless a value is already set
    public void setDefaultValue(int id) {
        if (mSave && mValue == null) {
            Set<FieldComboItem> set = getValuesSet();
            if (set != null) {
                int size = set.size();
                // A one-option set is skipped because getValue returns its only option anyway.
                // With three options, id 2 selects the third and id 3 is ignored.
                if (size != 1 && id >= 0 && id < size) {
                    mValue = set.toArray(new FieldComboItem[size])[id];
                    saveValue();
                }
            }
        }
    }

    public Set<FieldComboItem> getValuesSet() {
        return mValuesSet;
    }

    // ICombo
    public String getHint() {
        return mHint;
    }

    public void setHint(String hint) {
        mHint = hint;
    }

    @Override
    public String getServerString() {
        FieldComboItem value = getValue();
        return (value != null) ? value.code : "";
    }

    @Override
    public void clear() {
        setValue(null);
    }

    public boolean setValueByCode(String code) {
        boolean result = false;
        Set<FieldComboItem> set = getValuesSet();
        if (set != null) {
            for (FieldComboItem v : set) {
                if (v.code.equals(code)) {
                    // Returns true only when the selection actually changes; re-selecting the
                    // current option or an unknown code returns false.
                    if (mValue != v) {
                        setValue(v);
                        result = true;
                    }
                    break;
                }
            }
        }
        else {
            // Without a set the code cannot be resolved yet, so it is kept for onValuesSetAppears.
            mInitValueCode = code;
        }
        return result;
    }

    // ICombo
    public String getTitle() {
        return null;
    }

    @Override
    public String getValueString(ProductDataItem product) {
        String result;
        if (getValue() != null) {
            result = getValue().name;
        }
        else {
            Context context = NewManager.getInstance().getContext();
            Set<FieldComboItem> set = getValuesSet();
            if (set != null && set.size() > 0) {
                // No selection shows the hint or a default prompt when options exist, and a
                // separate empty text when there are none.
                result = (mHint != null) ? mHint : context.getString(R.string.cart_hint_def);
            }
            else {
                result = context.getString(R.string.cart_hint_empty);
            }
        }
        return result;
    }

}
