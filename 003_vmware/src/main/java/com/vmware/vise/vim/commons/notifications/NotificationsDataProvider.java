package com.vmware.vise.vim.commons.notifications;

import java.util.List;

/**
 * Gives the notifications of the current user.
 */
public interface NotificationsDataProvider {
   List<NotificationData> getNotificationData();
}
