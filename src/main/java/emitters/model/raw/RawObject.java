/*
 * Abstract accessors that a loader fills in for one declaration: its names, package, source,
 * documentation, status flags and a Version, which VmodlObject reads through delegation.
 */
package emitters.model.raw;

import emitters.model.Version;

/**
 * What the model loader hands the model for one declaration.
 */
public abstract class RawObject {
   public abstract String getName();
   public abstract String getPackage();
   public abstract String getWsdlName();
   public abstract String getComment();
   public abstract boolean isDeprecated();
   public abstract boolean isUndocumented();
   public abstract boolean isInternal();
   public abstract Version internalBefore();
   public abstract boolean isFault();
   public abstract boolean isSessionSpecific();
   public abstract String getQualifiedName();
   public abstract String getSource();
}
