/*
 * Abstract base for supplying skin repositories. Subclasses resolve the current repository, look
 * one up by SkinGuid, and rebuild a SkinGuid from its encoded string; init and destroy are
 * optional no-op hooks. Listeners registered on the provider are held in one
 * SkinReferenceListenerManager. attachSelf adds a private forwarding listener to a repository, so
 * each skin reference event that repository emits is passed on to the provider's own listeners.
 * NULL_REPOSITORY_PROVIDER answers every lookup with null.
 */
package oracle.adf.view.rich.skin.repository.provider;

import java.util.Map;

import javax.faces.context.ExternalContext;

import oracle.adf.view.rich.skin.repository.SkinGuid;
import oracle.adf.view.rich.skin.repository.SkinRepository;
import oracle.adf.view.rich.skin.repository.event.SkinReferenceEvent;
import oracle.adf.view.rich.skin.repository.event.SkinRepositoryEventListener;
import oracle.adfinternal.view.rich.skin.repository.event.SkinReferenceListenerManager;

  public abstract class SkinRepositoryProvider
  {
    public SkinRepositoryProvider()
    {
      super();
    }


    public abstract SkinRepository getCurrentRepository();

    public abstract SkinRepository getRepository(SkinGuid guid);

    public abstract SkinGuid restoreSkinGuid(String encodedSkinGuid);


    // ------------------------------------------------
    // Optional Methods
    // ------------------------------------------------
    public void init(ExternalContext ec, Map<String, Object> params)
    {
    }
    
    public void destroy()
    {
    }

    // ------------------------------------------------
    // Repository Listener Methods
    // ------------------------------------------------
    public final void addListener(SkinRepositoryEventListener listener)
    {
      // addListener and removeListener are final, so subclasses cannot bypass the shared manager
      // that attached repositories report into.
      _listenerManager.addListener(listener);
    }

    public final void removeListener(SkinRepositoryEventListener listener)
    {
      _listenerManager.removeListener(listener);
    }

    
    // ------------------------------------------------
    // Utility Methods
    // ------------------------------------------------
    public final void attachSelf(SkinRepository sr)
    {
      // We will be told when the children emit any events. We'll then echo those events with a global listener.
      sr.addListener(_globalListener);
    }


    // ---------------------------------------
    // Static Members    
    // ---------------------------------------
    public static final SkinRepositoryProvider NULL_REPOSITORY_PROVIDER = new SkinRepositoryProvider()
    {
      @Override
      public SkinRepository getCurrentRepository()
      {
        return null;
      }

      @Override
      public SkinRepository getRepository(SkinGuid skinGuid)
      {
        return null;
      }

      @Override
      public SkinGuid restoreSkinGuid(String skinGuidStr)
      {
        return null;
      }

    };
    
    
    // ---------------------------------------
    // Instance Members
    // ---------------------------------------
    private final SkinRepositoryEventListener _globalListener = new SkinRepositoryEventListener() {

      public void skinReferenceChanged(SkinReferenceEvent event)
      {
        // Runs on each event from any repository passed to attachSelf, so events from several
        // repositories all reach the same provider listeners.
        _listenerManager.notifyListeners(event);
      }
      
    };
    /**
     * Declared after _globalListener, but the anonymous listener reads this field only when an
     * event arrives, and by then construction has set it.
     */
    private final SkinReferenceListenerManager _listenerManager = new SkinReferenceListenerManager();      
  }
