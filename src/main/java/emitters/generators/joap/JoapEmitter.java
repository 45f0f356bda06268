/*
 * Collects, once and during construction, the objects a JOAP generator will emit: every registered
 * object is kept only if its version kind is LTS, it is not internal, and it is not in the core
 * object set. The results are stored as sorted arrays of managed objects, data objects and enums,
 * which subclasses read when writing under the folder.
 */
package emitters.generators.joap;

import emitters.ObjectRegistry;
import emitters.VmodlEmitter;
import emitters.lists.CoreObjects;
import emitters.model.DataObject;
import emitters.model.ManagedObject;
import emitters.model.Version;
import emitters.model.VmodlApi;
import emitters.model.VmodlObject;

public abstract class JoapEmitter extends VmodlEmitter {

   public JoapEmitter(String folder) {
      _folder = folder;

      // This call runs inside the constructor, so an override of enumerateObjects runs before any
      // subclass field is assigned.
      ObjectsEnumerator enumerator = enumerateObjects();
      _managedObjects = enumerator.getManagedObjects();
      _dataObjects = enumerator.getDataObjects();
      _enums = enumerator.getEnums();
   }

   ObjectsEnumerator enumerateObjects() {

      class EnumeratorFilter implements ObjectsEnumerator.Filter
      {
         @Override
         public boolean shouldEmit(VmodlObject object) {
            return JoapEmitter.shouldEmit(object) && !_coreObjects.contains(object);
         }

         private final CoreObjects _coreObjects = new CoreObjects();
      }

      return new ObjectsEnumerator(ObjectRegistry.getAllObjects(), new EnumeratorFilter());
   }

   protected static boolean shouldEmit(VmodlApi vmodlApi) {
      if (vmodlApi.getVersion().getKind() != Version.Kind.LTS) {
         return false;
      }

      if (vmodlApi.isInternal()) {
         return false;
      }

      return true;
   }

   protected final String _folder;
   protected final ManagedObject[] _managedObjects;
   protected final DataObject[] _dataObjects;
   protected final emitters.model.Enum[] _enums;
}
