package emitters;

import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every object of the loaded model, by qualified name.
 */
public class ObjectRegistry {

   /**
    * The top-level objects, in load order; nested ones are reached through getNestedList.
    */
   public static Collection<VmodlObject> getAllObjects() {
      // The live list, not a copy: callers see later additions and clear.
      return _topLevelObjects;
   }

   /**
    * Any object, nested ones included, by its qualified name, or null.
    */
   public static VmodlObject getObject(String qualifiedName) {
      return _objects.get(qualifiedName);
   }

   /**
    * Keyed by qualified name. A second object with the same name replaces the first in the map,
    * but a top-level one stays in the list too.
    */
   public static void addObject(VmodlObject object) {
      _objects.put(object.getQualifiedVmodlType(), object);
      if (object.getContainer() == null) {
         _topLevelObjects.add(object);
      }
   }

   /**
    * ModelLoader.load calls this first, so each load starts empty.
    */
   public static void clear() {
      _objects.clear();
      _topLevelObjects.clear();
   }

   private static final Map<String, VmodlObject> _objects = new HashMap<String, VmodlObject>();
   private static final List<VmodlObject> _topLevelObjects = new ArrayList<VmodlObject>();
}
