/*
 * Builds kill commands from a given action, show rule and time last seen, and checks which one
 * KillCommands picks as most urgent. The test expects the higher-ranked action to win only while
 * its show rule lets it appear again. Changing seenAt moves a command into or out of that window.
 */
package de.dallera.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import de.dallera.app.models.kill.KillAction;
import de.dallera.app.models.kill.KillCommand;
import de.dallera.app.models.kill.KillCommands;
import de.dallera.app.models.kill.KillDialog;
import de.dallera.app.models.kill.KillDuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The kill-switch show rules the start test leaves out: a daily command shows again after a day, a weekly one after a week. */
@RunWith(RobolectricTestRunner.class)
public class KillRulesTest {
    /**
     * One hour in milliseconds; the seen times are written in hours.
     */
    private static final long HOUR = 3600_000L;

    @Test
    public void mostUrgentCommandIsTheHighestActionItsShowRuleStillAllows() {
        // A weekly update seen 6 × 24 = 144 hours ago is still inside its week, so it is held
        // back.
        KillCommand update = command(KillAction.Update, KillDuration.Weekly, 6 * 24);
        // A daily warning seen 25 hours ago is past its day, so it may show again.
        KillCommand warning = command(KillAction.Warning, KillDuration.Daily, 25);
        KillCommands commands = new KillCommands();
        commands.setCommands(new KillCommand[] {update, warning});
        assertEquals(warning, commands.getTheMostUrgentCommand()); // daily, seen over a day ago

        // Marking the warning as seen now closes its daily window as well.
        warning.setSeenAt(new Date());
        assertNull(commands.getTheMostUrgentCommand()); // weekly, seen this week
        // Eight days back is past the weekly window, so the update becomes eligible again.
        update.setSeenAt(new Date(System.currentTimeMillis() - 8 * 24 * HOUR));
        assertEquals(update, commands.getTheMostUrgentCommand());
    }

    private static KillCommand command(KillAction action, KillDuration show, long seenHoursAgo) {
        KillDialog dialog = new KillDialog();
        dialog.setAction(action);
        dialog.setShow(show);
        // The ID comes from the action's ordinal, so the two dialogs built here have different
        // IDs.
        dialog.setId(action.ordinal());
        KillCommand command = new KillCommand();
        command.setDialog(dialog);
        command.setSeenAt(new Date(System.currentTimeMillis() - seenHoursAgo * HOUR));
        return command;
    }
}
