/*
 * Abstract base for a skin repository. Static helpers find, through the current FacesContext's
 * provider, the current repository, a restored SkinGuid, a repository for a guid, or the
 * provider-wide listeners. Instance methods check each request before passing it to subclass
 * hooks: createSkin checks the options and the family, rejects or returns an existing skin of the
 * same family and version, then calls createSkinImpl and may save the result. Save and delete on
 * SkinReference report back through fireSkinReferenceEvent to this instance's listener manager.
 * The constructor registers the instance with its provider through attachSelf.
 */
package oracle.adf.view.rich.skin.repository;

import java.io.Serializable;
import java.util.Collection;
import java.util.logging.Logger;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import oracle.adf.view.rich.skin.repository.event.SkinReferenceEvent;
import oracle.adf.view.rich.skin.repository.event.SkinRepositoryEventListener;
import oracle.adf.view.rich.skin.repository.exception.CreateException;
import oracle.adf.view.rich.skin.repository.exception.UpdateException;
import oracle.adf.view.rich.skin.repository.provider.SkinRepositoryProvider;
import oracle.adf.view.rich.skin.repository.utils.SkinRepositoryUtils;
import oracle.adfinternal.view.rich.skin.repository.RepositoryUtils;
import oracle.adfinternal.view.rich.skin.repository.SkinRepositoryAccess;
import oracle.adfinternal.view.rich.skin.repository.event.SkinReferenceListenerManager;
import oracle.adfinternal.view.rich.skin.repository.resource.RepositoryResources;

abstract public class SkinRepository 
{
  /**
   * Marker base for optional capabilities looked up by class through getFeature.
   */
  static public abstract class SkinRepositoryFeature {}

  // Factory methods

  /**
   * Return the current skin repository as provided by the SkinReposioryProvider.
   * 
   * Returns null outside a servlet environment.
   * 
   */
  static final public SkinRepository getCurrentInstance()
  {
    // A thread with no FacesContext gets an IllegalStateException; only a non-servlet external
    // context gives null.
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc == null)
      throw new IllegalStateException("Attempt to get the skin repository without context on a non-faces thread."); // NLS TBD

    ExternalContext ec = fc.getExternalContext();
    if (!RepositoryUtils.isServletContext(ec))
    {
      // TODO: _LOGGER
      return null;
    }

    return SkinRepositoryAccess.getSkinRepositoryProvider(ec).getCurrentRepository();
  }

  /**
   * Create a SkinGuid from the passed in serialized SkinGuid
   * 
   * Returns null outside a servlet environment.
   * 
   */
  static final public SkinGuid restoreSkinGuid(String guidStr)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc == null)
      throw new IllegalStateException("Attempt to get the skin repository without context on a non-faces thread."); // NLS TBD

    ExternalContext ec = fc.getExternalContext();
    if (!RepositoryUtils.isServletContext(ec))
    {
      // TODO: _LOGGER
      return null;
    }

    return SkinRepositoryAccess.getSkinRepositoryProvider(ec).restoreSkinGuid(guidStr);
  }

  /**
   * Get the repository given the SkinGuid
   * 
   * Returns null outside a servlet environment.
   * 
   */
  static final public SkinRepository getRepository(SkinGuid skinGuid)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc == null)
      throw new IllegalStateException("Attempt to get the skin repository without context on a non-faces thread."); // NLS TBD

    ExternalContext ec = fc.getExternalContext();
    if (!RepositoryUtils.isServletContext(ec))
    {
      // TODO: _LOGGER
      return null;
    }

    return SkinRepositoryAccess.getSkinRepositoryProvider(ec).getRepository(skinGuid);
  }

  /**
   * Return an optional skin repository feature, or null if the feature
   * is not supported.
   */
  public <F extends SkinRepositoryFeature> F getFeature(Class<F> feature)
  {
    // The base repository offers no features, so getFeature returns null for every class unless a
    // subclass overrides it.
    return null;
  }

  final public SkinReference createSkin(CreateOptions options) throws CreateException
  {
    String family = options.getFamily();
    String version = options.getVersion();
    String extendsSkinId = options.getExtendsSkin();

    // All three options are required here even though CreateOptions accepts nulls, and they are
    // checked before any lookup.
    if (family == null || version == null || extendsSkinId == null)
    {
      throw new CreateException(RepositoryResources.get("exception_create_requiredParamMissing"),  // NLS TBD
                                CreateException.Reason.OTHER);
    }

    // The family must pass SkinRepositoryUtils.isValidSkinId, which defines what a valid id is.
    if (!SkinRepositoryUtils.isValidSkinId(family))
    {
      throw new CreateException(RepositoryResources.get("exception_create_invalidSkinFamily"),  // NLS TBD
                                CreateException.Reason.INVALID_SKIN_ID);
    }

    // The matcher has no id, so lookup is by family and exact version string; build cannot throw
    // here because family is non-null.
    SkinReference existingSkin = getSkin(SkinMatcher.builder()  
                                                    .family(family)
                                                    .version(version)
                                                    .build());
    if (existingSkin != null)
    {
      // Returning the existing skin needs both returnExisting and an equal extends value; with
      // returnExisting true but an existing skin that extends a different skin, DUPLICATE_SKIN is
      // still thrown.
      if (!options.isReturnExisting() || !extendsSkinId.equals(existingSkin.getExtends()))
      {
        throw new CreateException(RepositoryResources.get("exception_create_duplicate"), // NLS TBD
                                  CreateException.Reason.DUPLICATE_SKIN);
      }
      else
      {
        return existingSkin;
      }
    }

    // Only reached when no skin of this family and version was found.
    SkinReference newSkin = createSkinImpl(options);
    if (options.isSave())
    {
      try
      {
        // Default SaveOptions carry no css URI or contents and empty metadata in append mode, so
        // the skin's metadata is kept. Because SkinReference.save turns other exceptions into
        // UpdateException, every save failure is rethrown here as UPDATE_EXCEPTION, and the new
        // skin is not removed.
        newSkin.save(SaveOptions.builder().build());
      }
      catch (UpdateException ue)
      {
        // TBD - is there some way to try and clean up this? 
        throw new CreateException(RepositoryResources.get("exception_create_errorOnSave"),  // NLS TBD
                                  CreateException.Reason.UPDATE_EXCEPTION,
                                  ue);
      }
    }

    return newSkin;
  }
 
  public abstract Collection<SkinReference> getSkins();

  public SkinReference getSkin(SkinGuid guid)
  {
    // A null, invalid or wildcard guid gives null without querying the repository.
    if (guid == null || !validateSkinGuid(guid) || guid.isWildcard())
    {
      return null;
    }

    // Builds an id-only matcher from the guid's skin id; the protected getSkinId is reachable
    // because both classes share this package.
    return getSkin(SkinMatcher.builder()
                              .id(guid.getSkinId())
                              .build());
  }

  public abstract SkinReference getSkin(SkinMatcher matcher);

  public abstract ActiveSkinDescriptor getActiveSkin();

  final public void setActiveSkin(String skinId, String family, String version) throws UpdateException
  {
    // Repeats the descriptor's null check so the IllegalArgumentException is thrown before the try
    // block; thrown inside it, it would be wrapped as an UpdateException.
    if (skinId == null || family == null || version == null)
    {
      throw new IllegalArgumentException("The skin id, family, and version must all be specified.");  // NLS TBD
    }

    try
    {
      activateSkin(new ActiveSkinDescriptor(skinId, 
                                            family,
                                            version));
    }
    catch (UpdateException ue)
    {
      // An UpdateException from activateSkin passes through unchanged; any other exception becomes
      // an UpdateException with the same message and false as its third argument.
      throw ue;
    }
    catch (Exception e)
    {
      throw new UpdateException(e.getLocalizedMessage(), e, false);
    }
  }

  public final void addListener(SkinRepositoryEventListener listener)
  {
    // Instance listeners hear only events fired by this repository through fireSkinReferenceEvent.
    _listenerManager.addListener(listener);
  }

  public final void removeListener(SkinRepositoryEventListener listener)
  {
    _listenerManager.removeListener(listener);
  }

  static public final void addGlobalListener(SkinRepositoryEventListener listener)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc == null)
      throw new IllegalStateException("Attempt to add a global listener to the skin repository without context on a non-faces thread."); // NLS TBD

    ExternalContext ec = fc.getExternalContext();
    // Unlike the static lookups, this checks the context object directly for ServletContext and
    // returns quietly otherwise, leaving the listener unregistered.
    Object servletContext = ec.getContext();
    if (!(servletContext instanceof ServletContext))
    {
      // TODO: log
      return;
    }

    SkinRepositoryAccess.getSkinRepositoryProvider(ec).addListener(listener);
  }

  static public final void removeGlobalListener(SkinRepositoryEventListener listener)
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc == null)
      throw new IllegalStateException("Attempt to remove a global listener to the skin repository without context on a non-faces thread."); // NLS TBD

    ExternalContext ec = fc.getExternalContext();
    Object servletContext = ec.getContext();
    if (!(servletContext instanceof ServletContext))
    {
      // TODO: log
      return;
    }

    // Mirrors addGlobalListener: the same thread and servlet checks, then removal through the
    // provider.
    SkinRepositoryAccess.getSkinRepositoryProvider(ec).removeListener(listener);
  }

  /**
   * Immutable, serializable triple naming the active skin; all three fields are non-null after
   * construction.
   */
  static public final class ActiveSkinDescriptor implements Serializable
  {
    public ActiveSkinDescriptor(String skinId,
                                String family,
                                String version)
    {
      if (skinId == null || family == null || version == null)
      {
        throw new IllegalArgumentException("The skin id, family, and version must all be specified.");  // NLS TBD
      }

      _id = skinId;
      _family = family;
      _version = version;
    }

    public String getSkinId()
    {
      return _id;
    }

    public String getSkinFamily()
    {
      return _family;
    }

    public String getSkinVersion()
    {
      return _version;
    }

    private final String _id;
    private final String _family;
    private final String _version;
  }


  protected SkinRepository(SkinRepositoryProvider skinRepositoryProvider)
  {
    // Registers with the provider before any subclass constructor body runs; a null provider
    // throws NullPointerException.
    skinRepositoryProvider.attachSelf(this);
  }

  protected final void fireSkinReferenceEvent(SkinReference skin, SkinReferenceEvent.EventType type)
  {
    if (skin == null)
      throw new IllegalArgumentException("Skin in event cannot be null"); // NLS TBD

    // Each event names this repository as its source along with the skin and event type.
    _listenerManager.notifyListeners(new SkinReferenceEvent(this, skin, type));
  }

  protected abstract SkinReference createSkinImpl(CreateOptions options) throws CreateException;

  /**
   * Called lazily from SkinReference.getGuid; under contention it may run more than once for one
   * skin, and only the first stored guid is kept.
   */
  protected abstract SkinGuid createSkinGuid(SkinReference skin);

  /**
   * getSkin(SkinGuid) calls this before any lookup; returning false makes that lookup give null.
   */
  protected abstract boolean validateSkinGuid(SkinGuid skinGuid);

  protected abstract void activateSkin(ActiveSkinDescriptor activeSkinDescriptor) throws UpdateException;

  /**
   * Per-repository listener registry; global listeners are held by the provider instead.
   */
  private final SkinReferenceListenerManager _listenerManager = new SkinReferenceListenerManager();

  private static final Logger _LOGGER = Logger.getLogger(SkinRepository.class.getName());
}
