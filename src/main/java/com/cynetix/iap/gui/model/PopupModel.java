package com.cynetix.iap.gui.model;

/**
 * Data source of a popup built from a layout.
 */
public interface PopupModel {
}
