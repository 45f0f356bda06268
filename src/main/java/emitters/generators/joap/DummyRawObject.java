package emitters.generators.joap;

import emitters.model.Version;
import emitters.model.raw.RawObject;

/**
 * DummyRawObject is not an object provided by parser. It is needed to
 * emit custom data items which are not derived from actual VMODL entries.
 */
public class DummyRawObject extends RawObject {

   /**
    * Only the name and package carry data; every other accessor returns null or false, so callers
    * must tolerate null WSDL, qualified names, comments and sources.
    */
   DummyRawObject(String name, String package_) {
      _name = name;
      _package = package_;
   }

   final String _name;
   final String _package;

   @Override
   public String getName() { return _name; }

   @Override
   public String getPackage() { return _package; }

   /**
    * Null because no WSDL entry exists for an object that did not come from the parser.
    */
   @Override
   public String getWsdlName() { return null; }

   @Override
   public String getComment() { return null; }

   /**
    * Reports a plain public non-fault item, so filters keyed on these flags never drop it.
    */
   @Override
   public boolean isDeprecated() { return false; }

   @Override
   public boolean isUndocumented() { return false; }

   @Override
   public boolean isInternal() { return false; }

   @Override
   public Version internalBefore() { return null; }

   @Override
   public boolean isFault() { return false; }

   @Override
   public boolean isSessionSpecific() { return false; }

   @Override
   public String getQualifiedName() { return null; }

   @Override
   public String getSource() { return null; }
}
