/*
 * One field value whose kind follows the type code, optionally mirrored in shared preferences
 * under the field name. The constructor loads any saved value; setValue writes or removes the key
 * and commits immediately; clear removes it. The product-taking overloads ignore the product, so
 * every product sees the same value.
 */
package com.cybetec.field;

import android.content.SharedPreferences;

import com.cybetec.cart.ProductDataItem;

public class FieldCommon extends FieldTyped {
    private boolean mSave;
    private Object mValue;
    
    public FieldCommon(String name, boolean editable, int type, boolean save) {
        super(name, editable, type);
        mSave = save;
        init();
    }
    
    public FieldCommon(FieldName name, boolean editable, int type, boolean save) {
        super(name, editable, type);
        mSave = save;
        init();
    }

    // type 0 is integer, type 3 is float, anything else is string
    private void init() {
        SharedPreferences prefs = FieldManager.getInstance().getPrefs();
        // Loads only when saving is on and the key exists; otherwise the value starts as null.
        if (mSave && prefs.contains(name)) {
            if (type == 0) {
                mValue = prefs.getInt(name, 0);
            }
            else if (type == 3) {
                mValue = prefs.getFloat(name, 0);
            }
            else {
                mValue = prefs.getString(name, null);
            }
        }
    }

    public Object getValue() {
        // An unset integer field reports 0 instead of null, so callers casting to Integer do not
        // see null.
        return (type == 0 && mValue == null) ? Integer.valueOf(0) : mValue; 
    }

    public void setValue(Object value) {
        mValue = value;
        if (mSave) {
            SharedPreferences.Editor ed = FieldManager.getInstance().getPrefs().edit();
            if (value != null) {
                if (type == 0) {
                    // The value's class must fit the type code, since the casts assume Integer for
                    // 0, Float for 3 and String otherwise.
                    ed.putInt(name, (Integer) value);
                }
                else if (type == 3) {
                    ed.putFloat(name, (Float) value);                    
                }
                else {
                    ed.putString(name, (String) value);
                }
            }
            else {
                ed.remove(name);
            }
            // commit writes synchronously, so the value is on disk before setValue returns.
            ed.commit();
        }
    }

    @Override
    public String getServerString() {
        Object value = getValue();
        if (value != null) {
            if (type == 0) {
                value = String.valueOf(value);
            }
            else if (type == 3) {
                value = String.valueOf(value);
            }
            else {
                value = (String) value;
            }
        }
        else {
            value = "";
        }
        // Numbers become their decimal text, so integer 5 gives "5" and float 2.5 gives "2.5"; a
        // null value gives "".
        return (String) value;
    }

    @Override
    public void clear() {
        setValue(null);
    }

    public String getString() {
        return getString(getValue());
    }

    @Override
    public String getValueString(ProductDataItem product) {
        return getString();
    }

    @Override
    public void setValue(Object value, ProductDataItem product) {
        setValue(value);
    }
}
