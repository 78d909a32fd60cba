/*
 * Copies some generated resource ids into constants of a final class. Five ids sit in the nested
 * id class, and tvYes sits at the top level.
 */
package lct.belrara.utils;

import lct.belrara.app.R;

public final class FinalR {
	public static final class id {
		public static final int btnFindMe = R.id.btnFindMe;
		public static final int btnNext = R.id.btnNext;
		public static final int btnBookTaxi = R.id.btnBookTaxi;
		public static final int btnBookLater = R.id.btnBookLater;
		public static final int tvNo = R.id.tvNo;
	}
	
	public static final int tvYes = R.id.tvYes;
}
