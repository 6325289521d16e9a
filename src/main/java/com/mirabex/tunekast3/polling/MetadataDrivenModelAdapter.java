package com.mirabex.tunekast3.polling;

/**
 * A model adapter that also remembers the stream's metadata and whether the stream sends any.
 */
public interface MetadataDrivenModelAdapter<T> extends ModelAdapter<T> {
	String getMetadata();

	void setMetadata(String metadata);

	boolean hasMetadata();

	void setHasMetadata(boolean hasMetadata);
}
