/*
 * Computed numeric field: adds the values of its component fields, subtracting those added as
 * negative, and formats the total as a price. Tag components read from the product's data, common
 * components from their own stored value, product components from the given product. Two flags
 * choose between one product, one product times its quantity, or the whole cart weighted by
 * quantities.
 */
package com.cybetec.field;

import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.model.data.EditionModel;

import java.util.ArrayList;
import java.util.List;

public class FieldComplex extends FieldBase {
    private List<Item> mItems = new ArrayList<Item>();

    // it is assumed that the passed name is on the format "{NAME}"
    public FieldComplex(String name) {
        super(name);
    }

    @Override
    public String getServerString() {
        return "";
    }

    @Override
    public void clear() {
        // nothing to clear
    }

    /**
     * A true sub makes the component subtract from the total.
     */
    public void addItem(FieldBase field, boolean sub) {
        mItems.add(new Item(field, sub));
    }

    /**
     * Both flags default to false; if both are set, the whole-cart mode wins.
     */
    boolean allProductsMult, productMult;    
    
    public float getValue(ProductDataItem product) {
        float total;
        if (allProductsMult) {
            // sum over all products in the cart, multiplied by their quantities
            total = 0;
            // The product argument is ignored here. Two cart items valued 2 and 3 with quantities
            // 4 and 1 give 2*4 + 3*1 = 11.
            for (ProductDataItem prod : Cart.getInstance().getProducts().getItems()) {
                float price = getValueForProduct(prod);
                total += price * prod.quantity;
            }
        }    
        else      
        if (productMult) {
            if (product != null) {
                total = getValueForProduct(product) * product.quantity;
            }
            else {
                // Without a product there is no quantity to multiply, so the total is 0.
                total = 0;
            }
        }
        else {
            // The product may be null here; tag and product components then add 0 while common
            // components still count.
            total = getValueForProduct(product);
        }
        return total;
    }
    
    @Override
    public String getValueString(ProductDataItem product) {
        float total = getValue(product);
        return EditionModel.PRICE_FORMAT.format(total);
    }

    private float getValueForProduct(ProductDataItem product) {
        float total = 0;
        for (Item item : mItems) {
            float val = 0;
            if (item.field instanceof FieldTag) {
                if (product != null && product.data != null) {
                    val = product.data.getTagFloatValue(((FieldTag) item.field).tagId);
                }
            }
            else {
                Object res = null;
                if (item.field instanceof FieldCommon) {
                    res = ((FieldCommon) item.field).getValue();
                }
                else if (product != null && item.field instanceof FieldProduct) {
                    res = ((FieldProduct) item.field).getValue(product);
                }
                if (res != null) {
                    // type 3 is float, type 0 is integer
                    int type = ((FieldTyped)item.field).type;
                    // Types other than 3 and 0 leave the component at 0.
                    if (type == 3) {
                        val = (Float) res;
                    }
                    else if (type == 0) {
                        val = (Integer) res;
                    }
                }
            }
            // Components with value 10 and a negative 3 give 10 - 3 = 7.
            if (item.neg)
                total -= val;
            else        
                total += val;
        }
    return total;
    }

    private class Item {
        FieldBase field;
        boolean neg;

        public Item(FieldBase field, boolean neg) {
            this.field = field;
            this.neg = neg;
        }
    }
}
