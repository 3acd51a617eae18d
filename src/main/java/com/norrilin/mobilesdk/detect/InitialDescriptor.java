package com.norrilin.mobilesdk.detect;

/**
 * Layout shown by the cameras as the initial ("align and tap") prompt.
 */
public class InitialDescriptor {

	/**
	 * Boxed, but the only constructor always sets it, so getIdLayout never returns null.
	 */
	private Integer idLayout;

	public InitialDescriptor(int idLayout) {
		this.idLayout = idLayout;
	}

	public Integer getIdLayout() {
		return idLayout;
	}
}
