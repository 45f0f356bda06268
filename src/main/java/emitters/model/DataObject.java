package emitters.model;

import emitters.model.raw.RawObject;

import java.util.ArrayList;
import java.util.List;

public class DataObject extends VmodlObject {

   public DataObject(RawObject raw, VmodlObject container) {
      super(raw, container);
   }

   @Override
   public Kind getKind() { return Kind.DataObject; }

   /**
    * A new list of the base chain, root first, without the object itself.
    */
   public List<VmodlObject> getBaseObjectList() {
      List<VmodlObject> result = new ArrayList<VmodlObject>();
      for (VmodlObject base = getBaseObject(); base != null; base = base.getBaseObject()) {
         // Inserting at 0 reverses the walk: if C extends B and B extends A, C gives [A, B].
         result.add(0, base);
      }
      return result;
   }
}
