package oracle.adf.view.rich.skin.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.myfaces.trinidad.skin.SkinVersion;

/**
 * Encapsulates criteria to be used to find skins in the repository.  At least
 * one of the id or family must be specified.  If version is specified, then this 
 * will alter the matching.  The matching algorithm used will be as follows:
 * <ul>
 *   <li>If the matcher's id is non-null then match if matcher id = SkinReference id;</li>
 *   <li>If the matcher's family is non-null then match if matcher family = SkinReference family;</li>
 *   <li>If the matcher's version is 
 *       <ul>
 *         <li>specified then match if matcher version = SkinReference version; OR</li>
 *         <li>is NOT specified then match ONLY the latest version of the skin.
 * 
 *            There are a few ways to determine what the latest skin version is.  The 
 *            skin repository implementation may determine this however it sees fit.
 *            An example would be to list the available skin versions using
 *            SkinReference#getVersion and talk them in a newest version to oldest
 *            version.  A default implementation may use the same algorithm that
 *            the CSS root would use where the versions are sorted lexigraphically 
 *            and 1.1 > 1.2 > 1.19 > 1.9.
 *          </li>
 *        </ul>
 *    </li>
 * </ul>
 *
 * This class is immutable and thread-safe
 */
public class SkinMatcher 
{
  static public Builder builder()
  {
    return new Builder();
  }

  public String getId()
  {
    return _id;
  }

  public String getFamily()
  {
    return _family;
  }

  public String getVersion()
  {
    return _version;
  }

  /**
   * Determine whether a skin reference is a match for this matcher
   * @param The skin reference
   * @return true if the skinReference is a match, false otherwise
   */
  public boolean matches(SkinReference skinReference)
  {
    // A null criterion is skipped, so a matcher with only a family accepts every id in that
    // family.
    if ((_id != null) && !_id.equals(skinReference.getId()))
      return false;

    if ((_family != null) && !_family.equals(skinReference.getFamily()))
      return false;

    // We should be comparing to SkinVersion but this module doesn't use
    // that right now.  We could do a lexigraphical compare but that would produce
    // inaccuracies when we sort skin versions.
    if ((_version != null) && !_version.equals(skinReference.getVersion()))
      return false;

    return true;
  }

  public Collection<SkinReference> matchAll(Collection<SkinReference> references)
  {
    // The list is created only on the first hit, so a search with no hits allocates nothing.
    Collection<SkinReference> results = null;
    
    for (SkinReference sr : references)
    {
      if (matches(sr))
      {
        if (results == null)
          results = new ArrayList<SkinReference>();
        results.add(sr);
      }
    }
    
    if (results == null)
      return Collections.emptyList();

    // The result is read-only in both cases and keeps the iteration order of references.
    return Collections.unmodifiableCollection(results);
  }

  static public class Builder 
  {
    public Builder id(String id)
    {
      _id = id;
      return this;
    }

    public Builder family(String family)
    {
      _family = family;
      return this;
    }

    public Builder version(String version)
    {
      _version = version;
      return this;
    }
    
    public Builder version(SkinVersion version)
    {
      // A null SkinVersion or one with an empty name leaves any version already set unchanged
      // rather than clearing it.
      if (version != null)
      {
        String versionStr = version.getName();
        if (!"".equals(versionStr))
        {
          _version = versionStr;
        }
      }
      
      return this;
    }

    public SkinMatcher build()
    {
      // At least one of id or family is required. A version alone is rejected.
      if (_id == null && _family == null)
        throw new IllegalStateException("The skin id or family must be specified.");  // NLS TBD

      return new SkinMatcher(this);
    }

    private String _id;
    private String _family;
    private String _version;
  }

  private SkinMatcher(Builder builder)
  {
    _id = builder._id;
    _family = builder._family;
    _version = builder._version;
  }

  private final String _id;
  private final String _family;
  private final String _version;
}
