package com.google.jplurk;

/** Who may respond to a plurk; the API's no_comments value. */
public enum CommentBy {
	All(0), Friends(2), None(1);

	private final int noComments;

	private CommentBy(int noComments) {
		this.noComments = noComments;
	}

	public int toParamValue() {
		return noComments;
	}
}
