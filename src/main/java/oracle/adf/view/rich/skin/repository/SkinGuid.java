package oracle.adf.view.rich.skin.repository;

import java.io.Serializable;

/**
 * SkinGuid is an unmutable identifier which is globally unique and may
 * be used in html markup instead of a physical stylesheet location.
 * In the case of simple file based skin repository, the SkinGuid
 * is may actually map 1:1 to the underlying skin id.  In other
 * repository implementations this may not be the case, and the SkinGuid
 * may be interpretted by the response.  The SkinGuid is placed into
 * html markup while the underlying response uses the url
 * "skinRepository://{SkinGuid}.css" as the href of the css file.
 * It is important not to persist the SkinGuid (particularly for
 * implementations where the SkinGuid does not map 1:1 with the
 * underlying skin id as there SkinGuid is not guaranteed to be
 * restorable).
 * 
 * The behavior of this object is defined by the contract
 * between the {@link SkinRepository#createSkinGuid} and 
 * {@link SkinRepository#validateSkinGuid} methods.  This object
 * is generated when an application gets a skin from a repository
 * and the repository's createSkinGuid method is invoked (this
 * may be lazy).  The generated object is then required to
 * be used in an instance of {@link SkinRepository#validateSkinGuid}
 * to be considered valid.
 * 
 * The default implementation of this class is suitable for
 * most repository implementations.  With the exception
 * being that of a wildcard reference to a skin, all other
 * types of skin references may be mapped into a single
 * skin guid.
 * 
 */
public abstract class SkinGuid implements Serializable
{
  /**
   * getCachePolicy gives NO_CACHE to wildcard guids and STANDARD to all others.
   */
  static public enum CachePolicy 
  {
    STANDARD,
    NO_CACHE
  }

  /**
   * A null id is rejected here so that hashCode and matches can use _skinId without null checks.
   */
  protected SkinGuid(String skinId)
  {
    if (skinId == null)
      throw new IllegalArgumentException("Skin identifier cannot be created with null skinId");

    _skinId = skinId;
  }

  /**
   * Override to indicate whether a SkinGuid represents a wildcard reference.
   */
  public boolean isWildcard()
  {
    return false;
  }

  /**
   * Compare a caller with the passed in skinGuid
   * @return true if the callee and passed in SkinGuid target the
   * same skin
   */
  public boolean matches(SkinGuid other)
  {
    // The classes must be exactly equal, so guids of two different subclasses never match, even
    // with the same skin id.
    return (other != null && 
            this.getClass().equals(other.getClass()) &&
            this.getSkinId().equals(other.getSkinId()));
  }

  /**
   * @return true if the objects represent the "same" Skin as defined in getSkinId
   */
  public boolean equals(Object other)
  {
    if (other == null || !this.getClass().equals(other.getClass()))
    {
      return false;
    }

    SkinGuid otherGuid = (SkinGuid) other;
    
    // A wildcard guid is never equal to another guid, even one with the same id. Use matches to
    // compare by id alone.
    if (otherGuid.isWildcard() || isWildcard())
      return false;
    
    return matches(otherGuid);
  }

  public abstract String toString();

  public CachePolicy getCachePolicy()
  {
    return isWildcard() ? CachePolicy.NO_CACHE : CachePolicy.STANDARD;
  }

  @Override
  public int hashCode()
  {
    // The hash depends only on the skin id, which equals also requires to be identical.
    return _skinId.hashCode();
  }

  /**
   * This is final, so subclasses cannot change the identity used by matches, equals and hashCode.
   */
  protected final String getSkinId()
  {
    return _skinId;
  }

  private final String _skinId;
}
