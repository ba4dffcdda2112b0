// Replacement for android.support.v4.app.NotificationCompat (support library, not served by any registry we reach): notification helper with its Builder over android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat
{
    /**
     * Notification builder. From API 26 the notification goes to a channel whose importance follows
     * the priority given with setPriority(int).
     */
    public static class Builder
    {
        private static final String CHANNEL_ID = "default";

        private final Context context;
        private final Notification.Builder builder;
        private int priority = Notification.PRIORITY_DEFAULT;

        public Builder(Context context)
        {
            this.context = context;
            if (Build.VERSION.SDK_INT >= 26)
            {
                builder = new Notification.Builder(context, CHANNEL_ID);
            }
            else
            {
                builder = new Notification.Builder(context);
            }
        }

        /** Accent colour. */
        public Builder setColor(int argb)
        {
            builder.setColor(argb);
            return this;
        }

        /** Small icon resource. */
        public Builder setSmallIcon(int icon)
        {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public Builder setContentTitle(CharSequence title)
        {
            builder.setContentTitle(title);
            return this;
        }

        /** Time shown, in ms since the epoch. */
        public Builder setWhen(long when)
        {
            builder.setWhen(when);
            return this;
        }

        /** Marks the notification as the summary of its group. */
        public Builder setGroupSummary(boolean summary)
        {
            builder.setGroupSummary(summary);
            return this;
        }

        /** Group key. */
        public Builder setGroup(String groupKey)
        {
            builder.setGroup(groupKey);
            return this;
        }

        /** Intent sent on a tap. */
        public Builder setContentIntent(PendingIntent intent)
        {
            builder.setContentIntent(intent);
            return this;
        }

        /** Ongoing: not dismissable by the user. */
        public Builder setOngoing(boolean ongoing)
        {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Cancel on a tap. */
        public Builder setAutoCancel(boolean autoCancel)
        {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Priority, -2 (min) to 2 (max). */
        public Builder setPriority(int priority)
        {
            this.priority = priority;
            builder.setPriority(priority);
            return this;
        }

        /** Builds the notification. */
        public Notification build()
        {
            if (Build.VERSION.SDK_INT >= 26)
            {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Unlike the support library, which never creates channels, this creates the
                // "default" channel once; its importance comes from the priority at that first
                // build and stays.
                if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null)
                {
                    int importance = priority > Notification.PRIORITY_DEFAULT ? NotificationManager.IMPORTANCE_HIGH
                            : priority < Notification.PRIORITY_DEFAULT ? NotificationManager.IMPORTANCE_LOW
                            : NotificationManager.IMPORTANCE_DEFAULT;
                    CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                    manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, importance));
                }
            }
            return builder.build();
        }

        /** Older name of {@link #build()}. */
        public Notification getNotification()
        {
            return build();
        }
    }
}
