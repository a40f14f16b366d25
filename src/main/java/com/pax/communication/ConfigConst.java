/*
 * Integer constants for frame handling: the start indexes and end offsets of the length and lrc
 * ranges, and the minimum protocol length.
 */
package com.pax.communication;

public class ConfigConst {
	public static final int lenCalcStartIndex = 3;
	public static final int lenCalcEndOffset = -1;
	
	public static final int lrcCalcStartIndex = 1;
	public static final int lrcCalcEndOffset = -1;
	
	/**
	 * Position and size of the length field.
	 */
	public static final int lengthIndex = 1;
	public static final int lengthLength = 2;
	
	public static final int PROTOCOL_MIN_LENGTH = 6;
}
