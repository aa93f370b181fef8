/*
 * Posts and removes one ongoing status-bar notification that opens MainActivity when tapped.
 * show() fills in fixed icon and string resources and calls showNotification, which builds the
 * notification on a custom RemoteViews layout and falls back to the standard layout if that fails.
 * clear() cancels it. Both use the same fixed id, so a second show() replaces the first rather
 * than adding another.
 */
package com.privino.connector;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

public class StatusbarNotifier extends Activity
{

    /**
     * Shared by show and clear: reposting under this id updates the single notification in place,
     * and cancel removes exactly that one.
     */
    private int APP_NOTIFICATION_ID = 10001;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
    }

    public void show(Context context)
    {
        // Passing true for showIconOnly posts the notification without ticker text, while the
        // short string still becomes the title of the expanded view.
        showNotification( R.drawable.ic_stat_notify_connector, R.string.con_notify_short, R.string.con_notify_long, true, context );
    }

    public void clear(Context context)
    {
        NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNM.cancel( APP_NOTIFICATION_ID );
    }

    private void showNotification( int statusBarIconID, int statusBarTextID, int detailedTextID, boolean showIconOnly, Context context)
    {
        Intent appIntent = new Intent( context, MainActivity.class );

        appIntent.setAction( Intent.ACTION_MAIN );
        appIntent.addCategory( Intent.CATEGORY_LAUNCHER );
        // With SINGLE_TOP, a tap reuses MainActivity when it is already on top instead of stacking
        // a second copy.
        appIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

        PendingIntent contentIntent = PendingIntent.getActivity( context, 0, appIntent, 0 );
        String tickerText;

        // A null ticker means nothing scrolls across the status bar when the notification is
        // posted.
        if( showIconOnly == true )
            tickerText = null;
        else
            tickerText =  context.getString( statusBarTextID );

        Notification notification = new Notification();

        notification.icon        = R.drawable.ic_stat_notify_connector;
        notification.tickerText  = tickerText;
        notification.when        = System.currentTimeMillis();
        // Opaque blue LED, blinking 300 ms on and 700 ms off. It only lights because
        // FLAG_SHOW_LIGHTS is set below.
        notification.ledARGB     = 0xff0000ff;
        notification.ledOffMS    = 700;
        notification.ledOnMS     = 300;
        // ONGOING_EVENT and NO_CLEAR keep the user from dismissing it, so only clear() removes it.
        notification.flags      |= Notification.FLAG_ONGOING_EVENT;
        notification.flags      |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags      |= Notification.FLAG_NO_CLEAR;

        // If building the custom view throws, the catch posts the standard layout with the same
        // title, text and tap intent instead.
        try
        {
            RemoteViews contentView = new RemoteViews( context.getPackageName(), R.layout.con_custom_notification );

            contentView.setImageViewResource( R.id.image, R.drawable.icon );
            contentView.setTextViewText( R.id.title, context.getString( statusBarTextID ));
            contentView.setTextViewText( R.id.text, context.getString( detailedTextID ));

            notification.contentView = contentView;
            // contentIntent is assigned only on this path; the fallback passes it through
            // setLatestEventInfo.
            notification.contentIntent = contentIntent;
        } catch( Exception e )
        {
            notification.setLatestEventInfo( context, context.getString( statusBarTextID ), context.getString( detailedTextID ), contentIntent );
        }
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification manager, nothing is posted and no error is raised.
        if (mNM != null)
        {
            mNM.notify( APP_NOTIFICATION_ID, notification );
        }
    }
}
