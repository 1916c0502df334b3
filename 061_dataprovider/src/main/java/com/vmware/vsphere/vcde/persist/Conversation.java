package com.vmware.vsphere.vcde.persist;

import org.hibernate.Criteria;
import org.hibernate.Session;

/**
 * One unit of work with the service's database: a Hibernate session, closed with the
 * conversation.
 */
public class Conversation implements AutoCloseable {

   private final Session session;

   public Conversation(Session session) {
      this.session = session;
   }

   /**
    * @return a query of the entity class under the alias, running in this conversation
    */
   @SuppressWarnings("deprecation")
   public Criteria createCriteria(Class<?> entityClass, String alias) {
      return session.createCriteria(entityClass, alias);
   }

   @Override
   public void close() {
      session.close();
   }
}
