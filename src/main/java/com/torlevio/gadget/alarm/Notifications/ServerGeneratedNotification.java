package com.torlevio.gadget.alarm.Notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.torlevio.gadget.alarm.TorlevioAlarmActivity;
import com.torlevio.gadget.lib.alarm.R;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Turns an FCM data message into a posted notification; the numeric "severity" field selects the
 * id, icon, sound and channel.
 */
public class ServerGeneratedNotification {
    public static final String TAG = "TorlevioServerGenNot";

    /**
     * Ids are UNDEFINED plus severity, so severities 0 to 5 map to 20000 to 20005. A new type
     * needs LASTNUMBER and all three lookup switches updated.
     */
    public static final int NOTIFICATION_ID_UNDEFINED   = 20000;
    public static final int NOTIFICATION_ID_SYSTEM      = 20001;
    public static final int NOTIFICATION_ID_INFO        = 20002;
    public static final int NOTIFICATION_ID_LATCH       = 20003;
    public static final int NOTIFICATION_ID_WARN        = 20004;
    public static final int NOTIFICATION_ID_ALARM       = 20005;
    public static final int NOTIFICATION_ID_LASTNUMBER  = NOTIFICATION_ID_ALARM;

    public static final String NOTIFICATION_CHANNEL_ALARM       = "torlevio_alarm_channel";
    public static final String NOTIFICATION_CHANNEL_LATCH       = "torlevio_latch_channel";
    public static final String NOTIFICATION_CHANNEL_WARN        = "torlevio_warn_channel";
    public static final String NOTIFICATION_CHANNEL_INFO        = "torlevio_info_channel";
    /**
     * Disparador de notificaciones recibidas
     * @param context Contexto de la App
     * @param remoteMessage el mensaje recibido por FCM
     */
    public static void handleNotification(Context context, RemoteMessage remoteMessage) {
        // A null message, or one with no data payload, posts nothing.
        if (remoteMessage != null) {
            Map<String, String> data = remoteMessage.getData();
            if (data != null && data.size() > 0) { createNotification(context, remoteMessage, data); }
        }
    }

    /**
     * Crea la notificación a partir de los datos recibidos
     * @param context Contexto de la App
     * @param remoteMessage el mensaje recibido por FCM
     * @param data Map de datos clave-valor recibidos en el mensaje
     */
    private static void createNotification(Context context, RemoteMessage remoteMessage, Map<String, String> data) {
        String retTitle = data.get("contentTitle");
        String retText  = data.get("message");
        String retTicker  = data.get("tickerText");

        int sev;
        String strSev = data.get("severity");
        // A missing or non-numeric severity becomes MIN_VALUE, which the lookup turns into the
        // undefined id.
        try { sev = Integer.parseInt(strSev); } catch (Exception e) { sev = Integer.MIN_VALUE; }
        ServerGeneratedNotificationProperties notProperties = getNotificationPropertiesFromSeverity(sev);
        // The id is fixed per severity, so a new message replaces the visible notification of the
        // same severity.
        int id  = notProperties.NotificationId;
        int icon    = notProperties.ImageResId;
        int sound    = notProperties.SoundResId;
        String channel = notProperties.ChannelId;
        // Without a "message" field nothing is posted. The title may be null, and "tickerText" is
        // read but not passed on.
        if (retText != null) { sendNotificationText(context, id, icon, sound, retTitle, retText, channel); }
    }

    /**
     * Obtiene las propiedades de la notificacion basadon en la severidad en los datos.
     * Este metodo traduce la severidad a un notificationID
     * @param severity severidad recibida en los datos de la notificacion.
     * @return Las propiedades de la notificacion que se debe crear.
     */
    private static ServerGeneratedNotificationProperties getNotificationPropertiesFromSeverity(int severity) {
        int retNotificationId = NOTIFICATION_ID_UNDEFINED;
        // Only the upper bound is clamped. Severity 4 gives 20004 (warn), 9 gives 20009 and falls
        // back to 20000, but -1 gives 19999, which every lookup treats through its default branch.
        if (severity > Integer.MIN_VALUE) {
            retNotificationId = NOTIFICATION_ID_UNDEFINED + severity;
            if (retNotificationId > NOTIFICATION_ID_LASTNUMBER) { retNotificationId = NOTIFICATION_ID_UNDEFINED; }
        }
        int retImageResId = getImageResIdFromNotificationId(retNotificationId);
        int retSoundResId = getSoundResIdFromNotificationId(retNotificationId);
        String retChannelId = getChannelIdFromNotificationId(retNotificationId);

        ServerGeneratedNotificationProperties retVal = new ServerGeneratedNotificationProperties();
        retVal.SoundResId = retSoundResId;
        retVal.NotificationId = retNotificationId;
        retVal.ImageResId = retImageResId;
        retVal.ChannelId = retChannelId;

        return retVal;
    }

    /**
     * Undefined, system and any unlisted id all go to the info channel.
     */
    private static String getChannelIdFromNotificationId(int retNotificationId) {
        String retVal;
        switch (retNotificationId) {
            case NOTIFICATION_ID_UNDEFINED:
            case NOTIFICATION_ID_SYSTEM:
                retVal = NOTIFICATION_CHANNEL_INFO;
                break;
            case NOTIFICATION_ID_LATCH:
                retVal = NOTIFICATION_CHANNEL_LATCH;
                break;
            case NOTIFICATION_ID_WARN:
                retVal = NOTIFICATION_CHANNEL_WARN;
                break;
            case NOTIFICATION_ID_ALARM:
                retVal = NOTIFICATION_CHANNEL_ALARM;
                break;
            case NOTIFICATION_ID_INFO:
            default:
                retVal = NOTIFICATION_CHANNEL_INFO;
                break;
        }
        return retVal;
    }

    /**
     * Only latch, warn and alarm carry their own raw sound; every other id gets 0, meaning the
     * system default.
     */
    private static int getSoundResIdFromNotificationId(int retNotificationId) {
        int retVal;
        switch (retNotificationId) {
            case NOTIFICATION_ID_UNDEFINED:
            case NOTIFICATION_ID_SYSTEM:
                retVal = ServerGeneratedNotificationProperties.NOTIFICATION_SOUND_RESID_DEFAULT;
                break;
            case NOTIFICATION_ID_LATCH:
                retVal = R.raw.latch;
                break;
            case NOTIFICATION_ID_WARN:
                retVal = R.raw.warn;
                break;
            case NOTIFICATION_ID_ALARM:
                retVal = R.raw.alarm;
                break;
            case NOTIFICATION_ID_INFO:
            default:
                retVal = ServerGeneratedNotificationProperties.NOTIFICATION_SOUND_RESID_DEFAULT;
                break;
        }
        return retVal;
    }

    /**
     * Unlisted ids get the same logo icon as the undefined id.
     */
    private static int getImageResIdFromNotificationId(int retNotificationId) {
        int retVal;
        switch (retNotificationId) {
            case NOTIFICATION_ID_SYSTEM:
                retVal = R.drawable.error;
                break;
            case NOTIFICATION_ID_UNDEFINED:
                retVal = R.drawable.logoalarm;
                break;
            case NOTIFICATION_ID_LATCH:
                retVal = R.drawable.latch;
                break;
            case NOTIFICATION_ID_WARN:
                retVal = R.drawable.warn;
                break;
            case NOTIFICATION_ID_ALARM:
                retVal = R.drawable.alarm;
                break;
            case NOTIFICATION_ID_INFO:
                retVal = R.drawable.info;
                break;
            default:
                retVal = R.drawable.logoalarm;
                break;
        }
        return retVal;
    }

    /**
     * Envia el texto de la notificacion como notificacion de texto
     * @param context Contexto de la App
     * @param iId id de la notificacion
     * @param iIcon icono a usar en la barra de notificaciones
     * @param iSound recurso raw del sonido a reproducir (0 para el sonido por defecto)
     * @param strTitle titulo de la notificacion
     * @param strMessage cuerpo de la notificacion
     * @param strChannelId canal por el cual se despacha la notificacion
     */
    private static void sendNotificationText(Context context, int iId, int iIcon, int iSound, String strTitle, String strMessage, String strChannelId) {
        // Obtenemos el manager de notificaciones y preparamos el contenido.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 is shared by every notification, so all of them open TorlevioAlarmActivity
        // through the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, TorlevioAlarmActivity.class), 0);
        // Construimos la notificacion
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, strChannelId)
                .setSmallIcon(iIcon)
                .setContentTitle(strTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage))
                .setContentText(strMessage)
                .setAutoCancel(true)
                .setTicker(strTitle)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // DEFAULT_ALL includes DEFAULT_SOUND, so the XOR clears that bit, and only when a custom
        // sound will be used.
        int notOptions = NotificationCompat.DEFAULT_ALL;
        if (iSound != ServerGeneratedNotificationProperties.NOTIFICATION_SOUND_RESID_DEFAULT) {
            notOptions = notOptions ^ NotificationCompat.DEFAULT_SOUND;
        }
        mBuilder.setDefaults(notOptions);
        // From Android O the channel decides the sound and the builder's sound is ignored, so the
        // URI is only set on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (iSound != ServerGeneratedNotificationProperties.NOTIFICATION_SOUND_RESID_DEFAULT) {
                Uri sndUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + iSound);
                mBuilder.setSound(sndUri);
            }
        }
        mBuilder.setContentIntent(contentIntent);
        // Finalmente publicamos la notificacion
        mNotificationManager.notify(iId, mBuilder.build());
    }
}
