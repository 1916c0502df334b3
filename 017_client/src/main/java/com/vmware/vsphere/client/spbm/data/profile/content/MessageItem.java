/*
 * Carries one text message tagged with a type; newWarning is the only factory, and it always sets
 * the type to warning.
 */
package com.vmware.vsphere.client.spbm.data.profile.content;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class MessageItem {
   public enum MessageType {
      warning
   }

   public String message;
   public MessageType messageType;

   public static MessageItem newWarning(String message) {
      MessageItem messageItem = new MessageItem();
      messageItem.message = message;
      messageItem.messageType = MessageType.warning;

      return messageItem;
   }
}
