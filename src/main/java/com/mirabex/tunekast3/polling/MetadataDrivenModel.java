package com.mirabex.tunekast3.polling;

/**
 * A model that can be marked to count as changed on its next load.
 */
public interface MetadataDrivenModel {
	void setNeedRefresh(boolean needRefresh);
}
