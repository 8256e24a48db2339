/*
 * Keeps the list of kill commands together with the time the list was last refreshed. getCommand
 * finds a command by its dialog id, and getTheMostUrgentCommand picks the one dialog to show now.
 * updated and invalidate set or clear lastUpdate. commands starts as an empty array and
 * setCommands refuses null, so the lookups iterate it without a null check.
 */
package de.dallera.app.models.kill;

import java.util.Date;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;

public final class KillCommands {
    private Date lastUpdate;
    private KillCommand[] commands = new KillCommand[0];

    /**
     * -1 means no id and returns null at once. Otherwise the first command whose dialog has that
     * id wins, commands without a dialog are skipped, and an absent id returns null. KillDialog
     * ids default to 0, so asking for 0 can match dialogs whose id was never set.
     */
    public final KillCommand getCommand(int id) {
        if (id == -1) {
            return null;
        }
        KillCommand[] killCommandArr = this.commands;
        int length = killCommandArr.length;
        int index = 0;
        while (true) {
            if (index >= length) {
                return null;
            }
            KillCommand killCommand = killCommandArr[index];
            boolean matches = true;
            if (!(killCommand.getDialog() != null && killCommand.getDialog().getId() == id)) {
                matches = false;
            }
            if (matches) {
                return killCommand;
            }
            index++;
        }
    }

    public final KillCommand[] getCommands() {
        return this.commands;
    }

    public final Date getLastUpdate() {
        return this.lastUpdate;
    }

    // Picks the first showable command by priority: block, warning, update, info.
    public final KillCommand getTheMostUrgentCommand() {
        KillCommand killCommand;
        KillCommand killCommand2 = null;
        // With exactly one command the action is not checked at all; only canShowDialog decides.
        // An empty array skips this branch and falls through the four passes to null.
        if (this.commands.length == 1) {
            if (ArraysKt.first(this.commands).canShowDialog()) {
                killCommand2 = ArraysKt.first(this.commands);
            }
            return killCommand2;
        }
        KillCommand[] killCommandArr = this.commands;
        int length = killCommandArr.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                killCommand = null;
                break;
            }
            // Each pass scans the whole array from the start, so within one action the earliest
            // showable command wins. Example: with [info showable, warning already seen with Once,
            // update showable], the warning is skipped and the update at index 2 is returned.
            killCommand = killCommandArr[i];
            if (killCommand.isBlockingDialog() && killCommand.canShowDialog()) {
                break;
            }
            i++;
        }
        if (killCommand == null) {
            KillCommand[] killCommandArr2 = this.commands;
            int length2 = killCommandArr2.length;
            int i2 = 0;
            while (true) {
                if (i2 >= length2) {
                    killCommand = null;
                    break;
                }
                killCommand = killCommandArr2[i2];
                if (killCommand.isWarningDialog() && killCommand.canShowDialog()) {
                    break;
                }
                i2++;
            }
        }
        if (killCommand == null) {
            KillCommand[] killCommandArr3 = this.commands;
            int length3 = killCommandArr3.length;
            int i3 = 0;
            while (true) {
                if (i3 >= length3) {
                    killCommand = null;
                    break;
                }
                killCommand = killCommandArr3[i3];
                if (killCommand.isUpdatingDialog() && killCommand.canShowDialog()) {
                    break;
                }
                i3++;
            }
        }
        if (killCommand == null) {
            KillCommand[] killCommandArr4 = this.commands;
            int length4 = killCommandArr4.length;
            int i4 = 0;
            while (true) {
                if (i4 >= length4) {
                    break;
                }
                KillCommand killCommand3 = killCommandArr4[i4];
                if (killCommand3.isInfoDialog() && killCommand3.canShowDialog()) {
                    killCommand2 = killCommand3;
                    break;
                }
                i4++;
            }
        } else {
            killCommand2 = killCommand;
        }
        return killCommand2;
    }

    /**
     * Clears only the timestamp; the stored commands remain.
     */
    public final void invalidate() {
        this.lastUpdate = null;
    }

    public final void setCommands(KillCommand[] killCommandArr) {
        Intrinsics.checkParameterIsNotNull(killCommandArr, "<set-?>");
        this.commands = killCommandArr;
    }

    public final void setLastUpdate(Date date) {
        this.lastUpdate = date;
    }

    /**
     * Stamps lastUpdate with the current time and returns this same object so the call can be
     * chained.
     */
    public final KillCommands updated() {
        this.lastUpdate = new Date();
        return this;
    }
}
