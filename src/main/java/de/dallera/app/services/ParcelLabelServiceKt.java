package de.dallera.app.services;

import java.util.Date;

public final class ParcelLabelServiceKt {

	/**
	 * Checks whether {@link Date} <code>$this$isAfter</code> is after <code>date</code>.
	 * If <code>date</code> is <code>null</code> true will be returned.
	 *
	 * @param date another date that should be checked whether <code>$this$isAfter</code> is smaller
	 *             or <code>null</code>
	 * @return <code>true</code> in case <code>date == null</code>. Otherwise the return value
	 * of <code>$this$isAfter.after(date)</code> will be returned.
	 */
	public static final boolean isAfter(Date $this$isAfter, Date date) {
		// A null bound always counts as satisfied. Equal dates give false because Date.after is
		// strict.
		return date != null ? $this$isAfter.after(date) : true;
	}
}
