/*
 * Holds memory limits and a shared-memory flag, storing a false flag as null so that only true is
 * ever kept.
 */
package com.mx.calnezo.protocol;

public class DSMem {
	
	private Boolean sharedMem;

	private long maxMem;

	private long maxID;

	/**
	 * Leaves the flag unset and both limits at 0.
	 */
	public DSMem() {
	}

	public DSMem(boolean sharedMem) {
		this.sharedMem = sharedMem ? new Boolean(sharedMem) : null;
	}

	public DSMem(boolean sharedMem, long maxMem, long maxID) {
		this(sharedMem);
		setMaxMem(maxMem);
		setMaxID(maxID);		
	}

	public boolean isSharedMem() {
		return sharedMem != null;
	}

	public void setSharedMem(Boolean sharedMem) {
		// False is stored as null, matching the primitive overload.
		this.sharedMem = (!sharedMem.booleanValue() ? null : sharedMem);
	}

	public void setSharedMem(boolean sharedMem) {
		this.sharedMem = sharedMem ? new Boolean(sharedMem) : null;
	}

	public Boolean getSharedMem() {
		// Returns a true Boolean or null, never false.
		return sharedMem!=null && sharedMem.booleanValue() ? sharedMem : null;
	}

	public long getMaxMem() {
		return maxMem;
	}

	public void setMaxMem(long maxMem) {
		this.maxMem = maxMem;
	}

	public long getMaxID() {
		return maxID;
	}

	public void setMaxID(long maxID) {
		this.maxID = maxID;
	}

}
