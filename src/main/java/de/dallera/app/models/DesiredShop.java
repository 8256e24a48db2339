/*
 * Wraps either a bookable shop or a header text as one row of a selectable list. The itemType
 * field tells the two kinds apart: the shop constructor sets SHOP_ITEM and leaves header null,
 * while the header constructor sets HEADER_ITEM and leaves shop null. The shop getters format the
 * wrapped shop for display and return null for header rows.
 */
package de.dallera.app.models;

import de.dallera.app.models.gson.edl.BookableShop;

public final class DesiredShop {


    public static final Companion Companion = new Companion();
    /**
     * These kind codes are shared by all instances and can be changed through Companion. Each row
     * copies the value into itemType when it is built, so a later change does not alter rows that
     * already exist.
     */
    private static int HEADER_ITEM = 0;
    public static int SHOP_ITEM = 1;
    private BookableShop shop;
    private String header;
    private boolean isSelected;
    private int itemType;

    private DesiredShop() {
    }

    public DesiredShop(BookableShop bookableShop) {
        this.shop = bookableShop;
        this.isSelected = false;
        this.itemType = SHOP_ITEM;
    }

    public DesiredShop(String header) {
        this.header = header;
        this.itemType = HEADER_ITEM;
    }

    /**
     * Joins postal code and city with one space; for example, postal code 12345 and city
     * Springfield give "12345 Springfield".
     */
    public final String getCity() {
        return this.shop != null ? this.shop.getPostalCode() + " " + this.shop.getCity() : null;
    }

    public final String getHeader() {
        return this.header;
    }

    public final int getItemType() {
        return this.itemType;
    }

    public final BookableShop getShop() {
        return this.shop;
    }

    public final String getShopName() {
        return this.shop != null ? this.shop.getName() : null;
    }

    /**
     * Joins street name and house number with one space.
     */
    public final String getStreet() {
        return this.shop != null ? this.shop.getStreet() + " " + this.shop.getStreetNo() : null;
    }

    public final boolean isSelected() {
        return this.isSelected;
    }

    public final void setHeader$Hermes_v7_0_2__275_productionRelease(String header) {
        this.header = header;
    }

    public final void setItemType$Hermes_v7_0_2__275_productionRelease(int itemType) {
        this.itemType = itemType;
    }

    public final void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public final void setShop$Hermes_v7_0_2__275_productionRelease(BookableShop bookableShop) {
        this.shop = bookableShop;
    }

    public static final class Companion {
        private Companion() {
        }

        public final int getHEADER_ITEM() {
            return DesiredShop.HEADER_ITEM;
        }

        public final int getSHOP_ITEM() {
            return DesiredShop.SHOP_ITEM;
        }

        public final void setHEADER_ITEM(int value) {
            DesiredShop.HEADER_ITEM = value;
        }

        public final void setSHOP_ITEM(int value) {
            DesiredShop.SHOP_ITEM = value;
        }
    }
}
