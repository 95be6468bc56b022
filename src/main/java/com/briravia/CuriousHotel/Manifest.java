/*
 * Holds the app's custom permission names as string constants for code that refers to them.
 */
package com.briravia.CuriousHotel;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.briravia.CuriousHotel.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.briravia.CuriousHotel.permission.RECEIVE_ADM_MESSAGE";
	}
}
