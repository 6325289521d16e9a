/*
 * Stand-in for the ad service behind InterstitialController (not rebuilt): only its name is used.
 */
package com.mirabex.tunekast3.utils.ads;

public class InterstitialController {
}
