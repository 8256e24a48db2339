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

/** The kill-switch rules the start rests on: urgency order block > warning > update > info, filtered by the show rules. */
@RunWith(RobolectricTestRunner.class)
public class KillRulesTest {
    private static final long HOUR = 3600_000L;

    @Test
    public void mostUrgentCommandIsTheHighestActionItsShowRuleStillAllows() {
        KillCommand info = command(KillAction.Info, KillDuration.Always, 1);
        KillCommand update = command(KillAction.Update, KillDuration.Weekly, 8 * 24);
        KillCommand warning = command(KillAction.Warning, KillDuration.Daily, 2);
        KillCommand block = command(KillAction.Block, KillDuration.Once, 1000);
        KillCommands commands = new KillCommands();
        commands.setCommands(new KillCommand[] {info, update, warning, block});
        assertEquals(update, commands.getTheMostUrgentCommand()); // once seen, daily seen today: hidden

        warning.setSeenAt(new Date(System.currentTimeMillis() - 25 * HOUR));
        assertEquals(warning, commands.getTheMostUrgentCommand());

        warning.setSeenAt(new Date());
        update.setSeenAt(new Date(System.currentTimeMillis() - 6 * 24 * HOUR));
        assertEquals(info, commands.getTheMostUrgentCommand());

        commands.setCommands(new KillCommand[] {block});
        assertNull(commands.getTheMostUrgentCommand());
    }

    private static KillCommand command(KillAction action, KillDuration show, long seenHoursAgo) {
        KillDialog dialog = new KillDialog();
        dialog.setAction(action);
        dialog.setShow(show);
        dialog.setId(action.ordinal());
        KillCommand command = new KillCommand();
        command.setDialog(dialog);
        command.setSeenAt(new Date(System.currentTimeMillis() - seenHoursAgo * HOUR));
        return command;
    }
}
