/*
 * Keeps purchases in the order they were added; adding is package-private, and getAllPurchases
 * returns the live list, not a copy.
 */
package com.renvirex.xmobile.platform1.payments;

import java.util.ArrayList;
import java.util.List;

/** The owned in-app purchases whose signatures verified. */
public class Inventory {
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    void addPurchase(Purchase p) {
        mPurchases.add(p);
    }

    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }
}
