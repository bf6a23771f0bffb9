package com.google.jplurk;

/** The language codes the Plurk API accepts for a plurk. */
public enum Lang {
	en, pt_BR, cn, ca, el, dk, de, es, sv, nb, hi, ro, hr, fr, ru, it, ja, he, hu, ne, th, ta_fp,
	in, pl, ar, fi, tr_ch, tr, ga, sk, uk, fa;

	/** True when name is exactly one of the codes. */
	public static boolean contains(String name) {
		for (Lang lang : values()) {
			if (lang.name().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
