package com.norrilin.mobilesdk.detect;

/**
 * Layout shown by the cameras as the final ("hold steady") prompt while a picture is taken.
 */
public class FinalDescriptor {

	/**
	 * Boxed, but only ever set from an int, so it is never null.
	 */
	private Integer idLayout;

	public FinalDescriptor(int idLayout) {
		this.idLayout = idLayout;
	}

	public Integer getIdLayout() {
		return idLayout;
	}
}
