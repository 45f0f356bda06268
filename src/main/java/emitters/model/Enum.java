/*
 * An enum object holding its value names and their versions in two parallel lists, filled in order
 * by addValue. The same index pairs a value with its version. Both getters return the live lists.
 */
package emitters.model;

import emitters.model.raw.RawObject;

import java.util.ArrayList;
import java.util.List;

public class Enum extends VmodlObject {

   public Enum(RawObject raw, VmodlObject container) {
      super(raw, container);
   }

   @Override
   public Kind getKind() { return Kind.Enum; }

   /**
    * A null version: the value is always written.
    */
   public void addValue(String value, Version version, String comment) {
      // Both lists grow together to stay parallel. Duplicate values are kept.
      _valueList.add(value);
      _valueVersionList.add(version);
   }

   public List<String> getValueList() { return _valueList; }

   /**
    * Parallel to getValueList.
    */
   public List<Version> getValueVersionList() { return _valueVersionList; }

   private final List<String> _valueList = new ArrayList<String>();
   private final List<Version> _valueVersionList = new ArrayList<Version>();
}
