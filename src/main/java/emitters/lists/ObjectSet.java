package emitters.lists;

import emitters.ObjectRegistry;
import emitters.model.VmodlObject;

import java.util.HashSet;

/**
 * The registry's objects for a list of qualified names; names the loaded model lacks are skipped.
 */
public class ObjectSet extends HashSet<VmodlObject> {

   /**
    * Filled from the registry once, at construction. It must come after ModelLoader.load, and
    * later loads leave it unchanged.
    */
   protected ObjectSet(String[] names) {
      extend(names);
   }

   protected void extend(String[] names) {
      for (String name : names) {
         VmodlObject object = ObjectRegistry.getObject(name);
         if (object != null) {
            add(object);
         }
      }
   }

   private static final long serialVersionUID = 1L;
}
