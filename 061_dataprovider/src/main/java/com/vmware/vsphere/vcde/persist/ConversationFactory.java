package com.vmware.vsphere.vcde.persist;

import org.hibernate.SessionFactory;

/**
 * Opens each conversation as a new session of the given Hibernate session factory.
 */
public class ConversationFactory implements ConversationFactoryInterface {

   private final SessionFactory sessionFactory;

   public ConversationFactory(SessionFactory sessionFactory) {
      this.sessionFactory = sessionFactory;
   }

   @Override
   public Conversation getConversation() {
      return new Conversation(sessionFactory.openSession());
   }
}
