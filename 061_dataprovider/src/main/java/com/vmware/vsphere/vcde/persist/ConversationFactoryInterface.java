package com.vmware.vsphere.vcde.persist;

/**
 * Opens conversations with the service's database.
 */
public interface ConversationFactoryInterface {

   /**
    * @return a new conversation; the caller closes it
    */
   Conversation getConversation();
}
