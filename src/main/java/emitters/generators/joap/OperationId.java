package emitters.generators.joap;

import emitters.model.ManagedProperty;
import emitters.model.Method;
import emitters.model.Property;

import java.util.Comparator;

/**
 * The operation id of one method or property getter, named by the member.
 */
class OperationId {

   OperationId(String hash, Method method) {
      _hash = hash;
      _method = method;
      _property = null;
   }

   OperationId(String hash, Property property) {
      _hash = hash;
      _method = null;
      // Only managed properties get an operation id; a plain Property fails this cast.
      _property = (ManagedProperty)property;
   }

   String getName() {
      return _method != null ? _method.getName() : _property.getName();
   }

   static Comparator<OperationId> getComparator() {
      // Orders by the member's own name, not the combined one, so the order is the same before and
      // after setName.
      return Comparator.comparing(OperationId::getName);
   }

   /**
    * Gives the member its name combined with the hash of its managed object.
    */
   void setName() {
      // getName is left unchanged; the combined name goes into the custom name.
      String name = OpenAPI3.getNameHashCombo(getName(), _hash);
      if (_method != null) {
         _method.setCustomName(name);
      } else {
         _property.setCustomName(name);
      }
   }

   private final String _hash;
   private final Method _method;
   private final ManagedProperty _property;
}
