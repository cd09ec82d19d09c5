package com.torlevio.gadget.alarm.Notifications;

/**
 * Clase de valor para contener todas las propiedades de la notificación.
 *      ImageResId      - referencia al Drawable conteniendo el icono de la notificacion.
 *      ChannelId       - referencia al canal por el cual se despacha la notificacion.
 *      NotificationId  - unique id referenciando la notificacion a crear.
 *      SoundResId      - referencia al Sound raw conteniendo el audio a reproducir.
 */
public class ServerGeneratedNotificationProperties {
    /**
     * Zero means no custom sound. The sender then keeps the default sound flag and sets no sound
     * URI.
     */
    public static final int NOTIFICATION_SOUND_RESID_DEFAULT    = 0;
    public int ImageResId;
    public String ChannelId;
    public int NotificationId;
    public int SoundResId;
}
