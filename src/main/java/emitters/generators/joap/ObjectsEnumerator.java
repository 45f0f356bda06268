/*
 * Splits a collection of VMODL objects into deduplicated, sorted arrays of data objects, managed
 * objects and enums, all computed in the constructor. Each object is tested with the caller's
 * filter, added to the set for its kind, and its nested objects are then walked recursively in the
 * same way. The getters return the final arrays; on an empty input all three are empty.
 */
package emitters.generators.joap;

import emitters.model.DataObject;
import emitters.model.ManagedObject;
import emitters.model.VmodlObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ObjectsEnumerator {

   public interface Filter
   {
      boolean shouldEmit(VmodlObject object);
   }

   public ObjectsEnumerator(Collection<VmodlObject> objects, Filter filter) {
      _objects = objects;
      _filter = filter;

      int count = objects.size();
      // These are only initial capacity hints; for example, 400 objects give 800 for data objects
      // and 50 for managed objects, and the sets grow past them if needed.
      _dataObjectSet = new HashSet<DataObject>(2 * count);
      _managedObjectSet = new HashSet<ManagedObject>(count / 8);
      _enumSet = new HashSet<emitters.model.Enum>();

      enumerate(_objects);
      _managedObjects = _managedObjectSet.toArray(ManagedObjectArray);
      _dataObjects = _dataObjectSet.toArray(DataObjectArray);
      _enums = _enumSet.toArray(EnumArray);

      // Sorting uses the natural ordering, so every element must be Comparable or Arrays.sort
      // throws ClassCastException.
      Arrays.sort(_managedObjects);
      Arrays.sort(_dataObjects);
      Arrays.sort(_enums);
   }

   private void enumerate(Iterable<VmodlObject> objects) {

      for (VmodlObject object : objects) {

         // A rejected object is skipped together with everything nested in it, since the recursion
         // below is never reached.
         if (!_filter.shouldEmit(object)) {
            continue;
         }

         switch (object.getKind()) {
            case DataObject:
               _dataObjectSet.add((DataObject)object);
               break;
            case ManagedObject:
               _managedObjectSet.add((ManagedObject)object);
               break;
            case Enum:
                 _enumSet.add((emitters.model.Enum)object);
                 break;
            // Objects of other kinds are not collected, but their nested objects are still walked.
            default:
               break;
         }

         enumerate(object.getNestedList());
      }
   }

   public ManagedObject[] getManagedObjects() { return _managedObjects; }
   public DataObject[] getDataObjects() { return _dataObjects; }
   public emitters.model.Enum[] getEnums() { return _enums; }

   /**
    * Zero-length arrays passed to toArray so that it returns arrays of the right element type.
    */
   public static final ManagedObject[] ManagedObjectArray = new ManagedObject[0];
   public static final DataObject[] DataObjectArray = new DataObject[0];
   public static final emitters.model.Enum[] EnumArray = new emitters.model.Enum[0];

   private final Collection<VmodlObject> _objects;
   private final Filter _filter;

   private final Set<ManagedObject> _managedObjectSet;
   private final Set<DataObject> _dataObjectSet;
   private final Set<emitters.model.Enum> _enumSet;

   private final ManagedObject[] _managedObjects;
   private final DataObject[] _dataObjects;
   private final emitters.model.Enum[] _enums;
}
