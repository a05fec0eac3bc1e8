/*
 * Package-private holder for a page title, rows, title row and main-menu flag.
 */
package com.lanveria.models;

import com.lanveria.customComponents.MenuRow;

public class MenuPage {
    String pageTitle;
    MenuRow[] rows;
    MenuRow titleRow;
    boolean isMainMenu;
    public static final String LOG_TAG = "MenuPage";
}
