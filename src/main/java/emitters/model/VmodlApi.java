package emitters.model;

/**
 * A named, versioned part of the API: an object, a method or a field.
 */
public interface VmodlApi {
   String getName();
   /**
    * May be null, as with Field's short constructor.
    */
   Version getVersion();
   boolean isInternal();
}
