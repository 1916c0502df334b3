// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

import java.util.Date;

/** A SAML message received by the service provider. */
public class Message {

   private final String id;
   private final String type;
   private final String source;
   private final String target;
   private final Date issueInstant;
   private final String status;
   private final String substatus;
   private final String relayState;
   private final String sessionIndex;
   private final Object messageData;
   private final ValidationResult validationResult;

   public Message(String id, String type, String source, String target, Date issueInstant, String status, String substatus, String relayState, String sessionIndex, Object messageData, ValidationResult validationResult) {
      this.id = id;
      this.type = type;
      this.source = source;
      this.target = target;
      this.issueInstant = issueInstant;
      this.status = status;
      this.substatus = substatus;
      this.relayState = relayState;
      this.sessionIndex = sessionIndex;
      this.messageData = messageData;
      this.validationResult = validationResult;
   }

   public String getId() {
      return id;
   }

   public String getType() {
      return type;
   }

   public String getSource() {
      return source;
   }

   public String getTarget() {
      return target;
   }

   public Date getIssueInstant() {
      return issueInstant;
   }

   public String getStatus() {
      return status;
   }

   public String getSubstatus() {
      return substatus;
   }

   public String getRelayState() {
      return relayState;
   }

   public String getSessionIndex() {
      return sessionIndex;
   }

   public Object getMessageData() {
      return messageData;
   }

   public ValidationResult getValidationResult() {
      return validationResult;
   }
}
