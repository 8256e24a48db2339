package de.dallera.app.services;

import java.util.Date;

public final class ParcelLabelServiceKt {

	/**
	 * Checks whether {@link Date} <code>thisDate</code> is after <code>date</code>.
	 * If <code>date</code> is <code>null</code> true will be returned.
	 *
	 * @param date another date that should be checked whether <code>thisDate</code> is smaller
	 *             or <code>null</code>
	 * @return <code>true</code> in case <code>date == null</code>. Otherwise the return value
	 * of <code>thisDate.after(date)</code> will be returned.
	 */
	public static final boolean isAfter(Date thisDate, Date date) {
		// A null bound always counts as satisfied. Equal dates give false because Date.after is
		// strict.
		return date != null ? thisDate.after(date) : true;
	}
}
