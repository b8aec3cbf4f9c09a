package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsModel;

/**
 * Builder for {@link CdsModel} overlay structures.
 */
public class CdsModelOverlayBuilder {

	private final CdsModel base;

	private CdsModelOverlayBuilder(CdsModel base) {
		this.base = base;
	}

	/**
	 * Creates a new instance of this builder class.
	 * 
	 * @param model a base CDS model
	 * @return a builder instance
	 */
	public static CdsModelOverlayBuilder create(CdsModel model) {
		return new CdsModelOverlayBuilder(model);
	}

	/**
	 * Builds a {@link CdsModel} structure that is an overlay of the model passed to
	 * the {@link CdsModelOverlayBuilder#create(CdsModel)} method.
	 * 
	 * @return a CDS model
	 */
	public CdsModel build() {
		// Each call returns a fresh overlay with its own empty cache, so overlays from two builds
		// never share instances.
		return new CdsModelOverlay(base);
	}
}
