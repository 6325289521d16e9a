package com.mirabex.tunekast3.verticalui;

/**
 * Named by ObjectManager.Names only.
 */
public class VerticalUiController {
}
