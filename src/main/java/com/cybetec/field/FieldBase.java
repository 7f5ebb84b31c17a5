/*
 * Abstract base for fields: each keeps a lower-cased name for matching and storage keys and a
 * display name for showing. Subclasses supply the server string and clearing, and must render a
 * value for a product.
 */
package com.cybetec.field;

import com.cybetec.cart.ProductDataItem;

public abstract class FieldBase {
    public String name;
    public String displayName;

    // it is assumed that name can be on passed format "{NAME}"
    public FieldBase(String name) {
        this.name = name.toLowerCase();
        // The first and last characters are dropped, so "{NAME}" gives "NAME"; a name shorter than
        // two characters makes substring throw.
        this.displayName = name.substring(1, name.length() - 1);
    }
    
    public FieldBase(FieldName fieldName) {
        this.name = fieldName.key.toLowerCase();
        this.displayName = fieldName.name;
    }

    public boolean is(FieldName fieldName) {
        return name.equalsIgnoreCase(fieldName.key);
    }

    public String getServerString() {
        return "";
    }

    public void clear() {
        // nothing by default
    }

    public abstract String getValueString(ProductDataItem product);
}
