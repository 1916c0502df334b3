package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.util.collection.Node;
import com.vmware.vise.util.collection.Tree;
import com.vmware.vise.util.collection.TreeIterator;

import java.util.List;

/**
 * A constraint as a tree: the nested constraints of a composite and the constraint on the related
 * objects of a relational constraint are the children of its node. The data of a node is its
 * constraint with the (possibly replaced) constraints of its children.
 */
public class ConstraintTree implements Tree<Constraint> {
   private Node<Constraint> _root;

   public ConstraintTree(Constraint constraint) {
      _root = new ConstraintNode(constraint);
   }

   @Override
   public Node<Constraint> getRoot() {
      return _root;
   }

   @Override
   public void setRoot(Node<Constraint> root) {
      _root = root;
   }

   @Override
   public TreeIterator<Constraint> iterator() {
      return new TreeIterator<Constraint>(this);
   }

   /**
    * A node of a constraint tree.
    */
   public static class ConstraintNode extends Node<Constraint> {

      public ConstraintNode(Constraint constraint) {
         super(constraint);
         if (constraint instanceof CompositeConstraint) {
            Constraint[] nested = ((CompositeConstraint) constraint).nestedConstraints;
            if (nested != null) {
               for (Constraint c : nested) {
                  getChildren().add(new ConstraintNode(c));
               }
            }
         } else if (constraint instanceof RelationalConstraint) {
            Constraint related = ((RelationalConstraint) constraint).constraintOnRelatedObject;
            if (related != null) {
               getChildren().add(new ConstraintNode(related));
            }
         }
      }

      /**
       * @return the constraint, or a copy of it holding the children's constraints where a child
       *         was replaced
       */
      @Override
      public Constraint getData() {
         Constraint constraint = super.getData();
         List<Node<Constraint>> children = getChildren();
         if (children.isEmpty()) {
            return constraint;
         }
         if (constraint instanceof CompositeConstraint) {
            CompositeConstraint cc = (CompositeConstraint) constraint;
            Constraint[] nested = new Constraint[children.size()];
            boolean changed = false;
            for (int i = 0; i < nested.length; i++) {
               nested[i] = children.get(i).getData();
               changed |= (nested[i] != cc.nestedConstraints[i]);
            }
            if (!changed) {
               return cc;
            }
            CompositeConstraint copy = cc.clone();
            copy.nestedConstraints = nested;
            return copy;
         }
         if (constraint instanceof RelationalConstraint) {
            RelationalConstraint rc = (RelationalConstraint) constraint;
            Constraint related = children.get(0).getData();
            if (related == rc.constraintOnRelatedObject) {
               return rc;
            }
            RelationalConstraint copy = rc.clone();
            copy.constraintOnRelatedObject = related;
            return copy;
         }
         return constraint;
      }
   }
}
