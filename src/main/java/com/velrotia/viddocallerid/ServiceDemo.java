package com.velrotia.viddocallerid;

import android.service.notification.NotificationListenerService;

/**
 * The notification-listener component. Once the user enables it, MyCallScreenService may read
 * the active media sessions to answer a call.
 */
public class ServiceDemo extends NotificationListenerService {
}
