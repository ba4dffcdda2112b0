// Replacement for android.support.v4.app.TaskStackBuilder (support library, not served by any registry we reach): over android.app.TaskStackBuilder.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;

public final class TaskStackBuilder
{
    private final android.app.TaskStackBuilder builder;

    private TaskStackBuilder(Context context)
    {
        builder = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context)
    {
        return new TaskStackBuilder(context);
    }

    /** Adds an intent on top of the stack. */
    public TaskStackBuilder addNextIntent(Intent intent)
    {
        builder.addNextIntent(intent);
        return this;
    }

    /** Starts the stacked activities. */
    public void startActivities()
    {
        builder.startActivities();
    }
}
