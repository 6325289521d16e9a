package com.mirabex.tunekast3.utils;

/**
 * Named by ObjectManager.Names only.
 */
public class DownloadServiceAccessor {
}
