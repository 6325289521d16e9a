package com.mirabex.tunekast3.location;

/**
 * The screen side of LocationProvider: the questions it may ask the user.
 */
public interface AllowLocationDelegate {
	/** Asks to open the location settings, as no provider is enabled. */
	void showEnableGPSDialog(Runnable positiveButton, Runnable negativeButton);

	/** Asks whether the app may use the location. */
	void showDialog(Runnable yesRunnable, Runnable noRunnable);

	/** Tells that the location settings could not be opened. */
	void cantOpenEnableGPSDialog();
}
