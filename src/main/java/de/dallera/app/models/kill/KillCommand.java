/*
 * Describes one remote command that may show a dialog, with app and OS version strings and the
 * time it was last seen. canShowDialog uses the dialog's show setting and seenAt to decide whether
 * the dialog is due again, and the four action checks read the dialog's action. seenAt changes
 * only through setSeenAt, so callers must record a display there for the Once, Daily and Weekly
 * limits to take effect.
 */
package de.dallera.app.models.kill;

import de.dallera.app.util.KotlinUtilKt;

import java.util.Date;

import kotlin.NoWhenBranchMatchedException;

public final class KillCommand {
    private String appVersion;
    private KillDialog dialog;
    private String osVersion;
    private Date seenAt;

    /**
     * Returns false when dialog is null. Once gives true only while seenAt is null. Daily and
     * Weekly give true when seenAt is null and otherwise defer to olderThan with 24.0 or 168.0.
     * Always ignores seenAt.
     */
    public final boolean canShowDialog() {
        KillDialog killDialog = this.dialog;
        boolean z = false;
        if (killDialog != null) {
            // A dialog that was never seen may always be shown; repeated ones wait 24 or 168 hours.
            switch (killDialog.getShow()) {
                case Once:
                    if (this.seenAt == null) {
                        z = true;
                        break;
                    }
                    break;
                case Daily:
                    Date date = this.seenAt;
                    if (date != null) {
                        z = KotlinUtilKt.olderThan(date, 24.0d);
                        break;
                    }
                    z = true;
                    break;
                case Weekly:
                    Date date2 = this.seenAt;
                    if (date2 != null) {
                        z = KotlinUtilKt.olderThan(date2, 168.0d);
                        break;
                    }
                    z = true;
                    break;
                case Always:
                    z = true;
                    break;
                // No current KillDuration constant reaches this branch; it throws only if the enum
                // gains a value the switch does not list.
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
        return z;
    }

    public final String getAppVersion() {
        return this.appVersion;
    }

    public final KillDialog getDialog() {
        return this.dialog;
    }

    public final String getOsVersion() {
        return this.osVersion;
    }

    public final Date getSeenAt() {
        return this.seenAt;
    }

    /**
     * A null dialog compares null with Block and so yields false; the other three checks follow
     * the same pattern.
     */
    public final boolean isBlockingDialog() {
        KillDialog killDialog = this.dialog;
        return (killDialog != null ? killDialog.getAction() : null) == KillAction.Block;
    }

    public final boolean isInfoDialog() {
        KillDialog killDialog = this.dialog;
        return (killDialog != null ? killDialog.getAction() : null) == KillAction.Info;
    }

    public final boolean isUpdatingDialog() {
        KillDialog killDialog = this.dialog;
        return (killDialog != null ? killDialog.getAction() : null) == KillAction.Update;
    }

    public final boolean isWarningDialog() {
        KillDialog killDialog = this.dialog;
        return (killDialog != null ? killDialog.getAction() : null) == KillAction.Warning;
    }

    public final void setAppVersion(String str) {
        this.appVersion = str;
    }

    public final void setDialog(KillDialog killDialog) {
        this.dialog = killDialog;
    }

    public final void setOsVersion(String str) {
        this.osVersion = str;
    }

    public final void setSeenAt(Date date) {
        this.seenAt = date;
    }
}
