package com.google.jplurk;

/** The word a plurk starts with; FREESTYLE is written ":" by the API, NULL stands for none. */
public enum Qualifier {
	NULL(""), WANTS("wants"), NEEDS("needs"), SAYS("says"), ASKS("asks"), WONDERS("wonders"),
	FREESTYLE(":"), IS("is"), SHARES("shares"), WILL("will"), FEELS("feels"), WISHES("wishes"),
	LIKES("likes"), LOVES("loves"), HAS("has"), WAS("was"), THINKS("thinks"), HATES("hates"),
	GIVES("gives"), HOPES("hopes");

	private final String word;

	private Qualifier(String word) {
		this.word = word;
	}

	/** The qualifier of the API word, or NULL for null or an unknown word; never null. */
	public static Qualifier fromString(String word) {
		for (Qualifier q : values()) {
			if (q.word.equals(word)) {
				return q;
			}
		}
		return NULL;
	}

	/** The API word. */
	@Override
	public String toString() {
		return word;
	}
}
