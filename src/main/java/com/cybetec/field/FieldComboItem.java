/*
 * Combo option pairing a shown name with a code sent to the server; the one-argument form uses the
 * name as the code.
 */
package com.cybetec.field;

public class FieldComboItem {
    public String name;
    public String code;

    public FieldComboItem(String name) {
        this.name = name;
        this.code = name;
    }

    public FieldComboItem(String name, String code) {
        this.name = name;
        this.code = code;
    }
}
