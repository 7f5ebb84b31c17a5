/*
 * Check box field kept as a saved, non-editable integer: checked is 1, unchecked 0, and each
 * change notifies the field manager.
 */
package com.cybetec.field;

public class FieldCheckBox extends FieldCommon {

    public FieldCheckBox(FieldName name) {
        // type 0: integer value
        super(name, false, 0, true);
    }

    public void setChecked(boolean checked) {
        setValue(checked ? 1 : 0);
        FieldManager.getInstance().onFieldChanged();
    }

    public boolean isChecked() {
        return (Integer) getValue() != 0;
    }
}
