/*
 * Models a tree of cancellable work. A parent holds subtasks, and cancelling it marks it
 * cancelled, cancels each subtask in turn and drops the list. A task added to a parent that is
 * already cancelled is cancelled at once and never stored. wrap adapts an AsyncTask so that
 * cancelling the wrapper also cancels that AsyncTask with interruption.
 */
package de.dallera.app.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class Task {

    public static final Companion Companion = new Companion();
    private boolean isCancelled;

    private List<Task> subtasks;

    public final void add(Task task) {
        // Makes late additions follow the parent's state, so no child can outlive a cancelled
        // parent.
        if (this.isCancelled) {
            task.cancel();
            return;
        }
        if (subtasks == null) {
            this.subtasks = new ArrayList<Task>();
        }
        subtasks.add(task);
    }

    public void cancel() {
        isCancelled = true;
        List<Task> subTasks = this.subtasks;
        if (subTasks != null) {
            for (Task task : subTasks) {
                task.cancel();
            }

            // The list is dropped for good; because add checks isCancelled first, it is never
            // rebuilt afterwards.
            this.subtasks = null;
        }

    }

    public final boolean isCancelled() {
        return isCancelled;
    }


    /** Companion.wrap for Kotlin callers, which call it as Task.wrap. */
    public static Task wrap(AsyncTask<?, ?, ?> asyncTask) {
        return Companion.wrap(asyncTask);
    }

    public static final class Companion {
        private Companion() {
        }

        public final Task wrap(AsyncTask<?, ?, ?> asyncTask) {
            return new Task() {
                @Override
                public void cancel() {
                    // Marks the wrapper cancelled and cancels any subtasks first, then cancels the
                    // AsyncTask and allows it to be interrupted.
                    super.cancel();
                    asyncTask.cancel(true);
                }
            };
        }
    }
}
