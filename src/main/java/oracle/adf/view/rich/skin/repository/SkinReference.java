package oracle.adf.view.rich.skin.repository;

import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import oracle.adf.view.rich.skin.repository.event.SkinReferenceEvent;
import oracle.adf.view.rich.skin.repository.exception.UpdateException;

import org.apache.myfaces.trinidad.share.io.InputStreamProvider;

/**
 * A SkinReference encapsulates all the information relevant for a 
 * skin within the repository.  This includes such things as the stylesheet
 * and associated resources of the skin as well as all of the skin's metadata.
 *
 * Implementations of this interface are NOT expected to be thread safe
 */
abstract public class SkinReference 
{
  /**
   * Called once for each resource while a skin's resources are being listed.
   */
  static public abstract class ResourceHandler
  {
    public abstract void handleResource(String resourcePath, InputStream is); 
  }

  protected SkinReference(SkinRepository skinRepos,
                          String id,
                          String family,
                          String version,
                          String extendsSkin,
                          long created,
                          long lastModified,
                          Map<String, String> metadata)
  {
    _skinRepos = skinRepos;
    _id = id;
    _family = family;
    _version = version;
    
    _extendsSkin = extendsSkin;
    // The map is wrapped, not copied, and must not be null.
    _metadata = Collections.unmodifiableMap(metadata);

    // -1 means the time is unknown. For example, created -1 and lastModified -1 give both the
    // current time, while created 500 and lastModified -1 give both 500.
    if (created == -1L)
    {
      created = System.currentTimeMillis();
    }
    
    _created = created;
    _lastModified = (lastModified != -1L) ? lastModified : created;
  }

  /**
   * Return a relatively unique identifier that the skin may be referenced
   * by.  The SkinGuid identifier defined by the repository implementation and
   * may not be human friendly.  THe skin ID uniquely identifies the skin
   * within the repository.
   * @return the unique skin identifier
   */
  public SkinGuid getGuid()
  {
    // Two threads may both call createSkinGuid, but compareAndSet keeps only the first value.
    // Every caller then gets that same stored guid, and the other one is discarded.
    if (_skinGuidRef.get() == null)
    {
      SkinGuid skinGuid = getSkinRepository().createSkinGuid(this);
      if (_skinGuidRef.compareAndSet(null, skinGuid))
      {
        // this thread stored the guid, so it can be returned directly
        return skinGuid;
      }
    }
    
    return _skinGuidRef.get();
  }

  /**
   * Return a human friendly identifier that the skin can be
   * referenced by.  This identifier will typically be derived
   * either off of the skin family (or groupId).  The skin id
   * uniquely identifies the skin within the repository.
   * @return the skin identifier
   */
  public String getId()
  {
    return _id;
  }

  /**
   * Return the skin family.  The skin family identifies the base
   * skin from which all skins of that family are derived.  This
   * is a convenience method which may be used to return the metadata
   * value of SkinRepositoryConstants.SKIN_FAMILY
   * @see SkinRepositoryConstants.SKIN_FAMILY
   * @return the skin family
   */
  public String getFamily()
  {
    return _family;
  }

  /**
   * Return the skin version.
   * @see org.apache.myfaces.trinidad.skin.SkinVersion
   * @return the skin version
   */
  public String getVersion()
  {
    return _version;
  }

  /**
   * Return the skin that this skin extends.  This is a convienence method which
   * may be used to return the metadata value of SkinRepositoryConstants.SKIN_EXTENDS
   * @return the skin that the repository may use to determin the skin dependency tree
   */
  public String getExtends()
  {
    return _extendsSkin;
  }

  /**
   * Return a URL to the skin's stylesheet.  Repeated calls to this method may return
   * different values
   */
  public final String getStylesheetId()
  {
    return "skinRepository://" + getGuid().toString() + ".css";
  }

  /**
   * Save a skin's css and metadata.  This method differs from 
   * getCss in that multiple methods may be called repeatedly.  The 
   * default behavior of this method is to load in all styles from the 
   * getCss method and append the metadata. Implementations may 
   * choose to alter this behaviour <b>BUT</b> if the default behaviour
   * is used, it must meet the following contract:
   * <ul>
   * <li>If the cssUri is not set and the cssContents is set, the cssContents is used.</li>
   * <li>If the cssUri is set then that will be used.</li>
   * <li>Otherwise an IllegalArgumentException is thrown with the message 
   * 'Css input source must be provided' // NLS TBD.</li>
   * </ul>
   * 
   * Implementors who choose to the default behavior of the save method
   * <b>MUST</b> invoke at SkinReferenceEvent through the SkinRepository of 
   * either EventType#CREATED or EventType#UPDATED <b>ONLY</b> after <b>BOTH</b>
   * the css and metadata are persisted.
   *
   * @param options the options for the current save
   */
  public final synchronized void save(SaveOptions options) throws UpdateException
  {
    // The timestamp is taken before saveImpl so that the implementation and _lastModified get the
    // same value.
    long timestamp = System.currentTimeMillis();
    boolean skinCreated = false;
    
    try
    {
      // saveImpl returns true when this save created the skin, which selects a CREATED event
      // instead of UPDATED.
      skinCreated = saveImpl(options, timestamp);
    }
    catch (UpdateException se)
    {
      // An UpdateException passes through unchanged, and any other exception is wrapped in one. On
      // failure, _lastModified, the metadata and the events are all left untouched.
      throw se;
    }
    catch (Exception e)
    {
      throw new UpdateException(e.getLocalizedMessage(), e, false);
    }

    // These may be set by the implementation itself as well.
    _lastModified = timestamp;

    Map<String, String> metadata = null;
    // Append copies the current metadata and overlays the new entries, so new keys win: {a=1,b=2}
    // plus {b=3} gives {a=1,b=3}. Replace uses the option map alone, so replacing with no metadata
    // leaves it empty.
    if (options.isMetadataAppended())
    {
      metadata = new HashMap<String, String>(_metadata);
      metadata.putAll(options.getMetadata());
    }
    else
    {
      metadata = options.getMetadata();
    }

    // after saving, always reset the metadata to the end product
    // to preserve the SkinReference invariant that the _metadata
    // field should match the repository value.  Always place
    // even if no metadata has changed.
    _metadata = Collections.unmodifiableMap(metadata);

    // The event fires only after _metadata is replaced, so listeners read the saved metadata.
    if (skinCreated)
    {
      _skinRepos.fireSkinReferenceEvent(this, SkinReferenceEvent.EventType.CREATED);
    }
    else
    {
      _skinRepos.fireSkinReferenceEvent(this, SkinReferenceEvent.EventType.UPDATED);
    }
  }

  /**
   * Delete a skin and all associated resources.
   */
  public final synchronized void delete() throws UpdateException
  {
    try
    {
      deleteImpl();
    }
    catch (UpdateException se)
    {
      throw se;
    }
    catch (Exception e)
    {
      throw new UpdateException(e.getLocalizedMessage(), e, false);
    }
    // DELETED fires only if deleteImpl returned normally.
    _skinRepos.fireSkinReferenceEvent(this, SkinReferenceEvent.EventType.DELETED);
  }

  /**
   * Return the css for the current skin.  The css is returned as an InputStreamFactory
   * so that callers can request multiple instances of InputStreams.  
   */
  public abstract InputStreamProvider getCss();

  /**
   * Resolve skin resource and return a URI to resource.  If the skin does not 
   * have the resource returns null.
   * This differs from getResources in that this method should be invoked
   * with the resource to resolve one off, while getResources provides a general
   * mechanism for looping through all resources.
   */
  public abstract URI resolveResource(String resourcePath);

  /**
   * Return the resources of a skin.
   */
  public abstract void getResources(ResourceHandler handler);

  /**
   * Return the date that the skin was created.
   */
  public long getCreatedTime()
  {
    return _created;
  }

  /**
   * Return the date that the skin was last modified.  Certain implementations
   * may not have the concept of last modified date, and will return the
   * date that the file was created on disk.
   */
  public long getLastModifiedTime()
  {
    return _lastModified;
  }

  /**
   * Set the active skin on the skin repository to be this skin.  Not all
   * skin repositories will persist the notion of the active skin (such as
   * read-only repositories), but the ones that do it is the supported way
   * to manage activeSkins.
   */
  public final void activate() throws UpdateException
  {
    // setActiveSkin throws IllegalArgumentException if this skin's id, family or version is null.
    _skinRepos.setActiveSkin(getId(), getFamily(), getVersion());
  }

  /**
   * 
   * @return the metadata for the current skin
   */
  public Map<String, String> getMetadata()
  {
    return _metadata;
  }

  /**
   * Fires UPDATED without saving anything, so listeners refresh from the current state.
   */
  public void dirty()
  {
    _skinRepos.fireSkinReferenceEvent(this, SkinReferenceEvent.EventType.UPDATED);
  }


  protected abstract boolean saveImpl(SaveOptions options, long timestamp) throws UpdateException;

  protected abstract void deleteImpl() throws UpdateException;

  protected final void setLastModifiedTime(long lastModified)
  {
    _lastModified = lastModified;
  }

  public SkinRepository getSkinRepository()
  {
    return _skinRepos;
  }

  private final SkinRepository _skinRepos;
  private final AtomicReference<SkinGuid> _skinGuidRef = new AtomicReference<SkinGuid>();
  private final String _id;
  private final String _family;
  private final String _version;
  private final String _extendsSkin; // extends may be conviently determined by looking at metadata.

  /**
   * These fields are volatile so that readers outside the synchronized save and delete see the
   * replaced values.
   */
  private volatile Map<String, String> _metadata;

  private volatile long _lastModified;
  private final long _created;

  private static final Logger _LOGGER = Logger.getLogger(SkinReference.class.getName());
  public static final String DEFAULT_VERSION = "1.0";
}
