/*
 * An object set that starts with the core type list and adds LocalizedMethodFault and
 * ManagedObjectReference from the vmodl package.
 */
package emitters.generators.joap.legacy;

import emitters.lists.CoreTypes;
import emitters.lists.ObjectSet;

public class CoreObjectsEx extends ObjectSet {

   CoreObjectsEx() {
      super(CoreTypes.list);
      extend(customList);
   }

   final static String[] customList = {
         "vmodl.LocalizedMethodFault",
         "vmodl.ManagedObjectReference",
   };
   private static final long serialVersionUID = 1L;
}
