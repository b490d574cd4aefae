/*
 * Reads everything from the session's controller, so the session must already carry metadata and a
 * session activity for the notification to show the track and open the app. The builder is
 * returned unposted, for the caller to finish and post.
 */
package app.player;

import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

/**
 * Starts the media notification from the session: the current track's title, artist and icon, a
 * tap opens the session activity, and dismissing it stops playback.
 */
public class NotificationBuilder {

    public static NotificationCompat.Builder buildNotification(Context context, MediaSessionCompat mediaSession) {
        MediaControllerCompat controller = mediaSession.getController();
        // This channel id has to be registered with the system before posting on Android 8 and
        // later, or the notification is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.solritra.murglar.MUSIC_NOTIFICATION");

        MediaMetadataCompat metadata = controller.getMetadata();
        // Without metadata no title, text or icon is set.
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setSubText(description.getDescription())
                    .setLargeIcon(description.getIconBitmap());
        }

        return builder.setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }
}
