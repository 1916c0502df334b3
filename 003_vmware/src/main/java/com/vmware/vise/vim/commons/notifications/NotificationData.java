package com.vmware.vise.vim.commons.notifications;

/**
 * A notification for the user: its type and its data.
 */
public class NotificationData {
   public String type;
   public Object notification;
}
