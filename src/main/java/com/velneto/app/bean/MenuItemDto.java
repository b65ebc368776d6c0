/*
 * Mutable menu entry that pairs display text with an int icon value, and both can be set and read.
 */
package com.velneto.app.bean;

public class MenuItemDto {
    private String text;
    private int icon;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
