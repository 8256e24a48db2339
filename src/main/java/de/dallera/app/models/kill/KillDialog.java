/*
 * Holds the content and display rules of one kill dialog: id, title, message, action and how often
 * to show it. action starts as Warning and show as Once. Their setters throw on null, so those
 * defaults are replaced only by non-null values.
 */
package de.dallera.app.models.kill;

import kotlin.jvm.internal.Intrinsics;

public final class KillDialog {
    private KillAction action = KillAction.Warning;
    /**
     * Defaults to 0; KillCommands.getCommand treats -1, not 0, as no id.
     */
    private int id;
    private String message;
    private KillDuration show = KillDuration.Once;
    private String title;

    public final KillAction getAction() {
        return this.action;
    }

    public final int getId() {
        return this.id;
    }

    public final String getMessage() {
        return this.message;
    }

    public final KillDuration getShow() {
        return this.show;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setAction(KillAction killAction) {
        Intrinsics.checkParameterIsNotNull(killAction, "<set-?>");
        this.action = killAction;
    }

    public final void setId(int i) {
        this.id = i;
    }

    public final void setMessage(String str) {
        this.message = str;
    }

    public final void setShow(KillDuration killDuration) {
        Intrinsics.checkParameterIsNotNull(killDuration, "<set-?>");
        this.show = killDuration;
    }

    public final void setTitle(String str) {
        this.title = str;
    }
}
