package oracle.adfinternal.view.rich.skin.repository.mds;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.ExternalContext;
import javax.servlet.ServletContext;

import oracle.adf.share.ADFContext;
import oracle.adf.view.rich.dt.config.DtAtRtConfiguration;
import oracle.adf.view.rich.skin.repository.SkinGuid;
import oracle.adf.view.rich.skin.repository.SkinRepository;
import oracle.adf.view.rich.skin.repository.provider.SkinRepositoryProvider;
import oracle.adf.view.rich.skin.repository.provider.SkinRepositoryType;
import oracle.adfinternal.view.rich.skin.repository.RepositoryConstants;
import oracle.adfinternal.view.rich.skin.repository.RepositoryUtils;
import oracle.adfinternal.view.rich.skin.repository.utils.ADFContextTask;
import oracle.mds.change.ChangeType;
import oracle.mds.change.MOChange;
import oracle.mds.config.MDSConfigurationException;
import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.core.SessionOptions;
import oracle.mds.exception.InvalidNamespaceException;
import oracle.mds.naming.MOName;
import oracle.mds.naming.NamePattern;
import oracle.mds.naming.Namespace;
import oracle.mds.notifications.MOChangeEvent;
import oracle.mds.notifications.MOChangeListener;
import oracle.mds.notifications.NotificationManager;
import oracle.mds.notifications.sandbox.SandboxChangeEvent;
import oracle.mds.notifications.sandbox.SandboxChangeListener;
import oracle.mds.sandbox.SandboxChangeType;
import oracle.mds.sandbox.SandboxHelper;
import oracle.mds.sandbox.SandboxNotFoundException;
import oracle.mds.sandbox.SandboxUsage;
import oracle.mds.versioning.VersionContext;

/**
 * MDS implementation of SkinRepositoryProvider.
 * <p>
 * Most of the work of this class is to create/access and keep track of sandbox
 * versions of the MDS repository.
 */
@SkinRepositoryType(RepositoryConstants.REPOS_TYPE_MDS)
public class MDSSkinRepositoryProvider extends SkinRepositoryProvider {
  // ===== Methods used externally by this class =====

  @Override
  public SkinRepository getCurrentRepository() {
    // Stays null when init returned early, and after destroy, so no repository is handed out then.
    if (_skinReposCache == null)
      return null;

    String sandbox = _getCurrentSandbox(); 
    // A null current sandbox selects the global repository. create=true builds the repository on
    // first use.
    return __getSkinRepository(sandbox, true);
  }


  // ===== Provider lifecycle methods =====
  @Override
  public void init(final ExternalContext ec, final Map<String, Object> context) {
    ServletContext sc = RepositoryUtils.getServletContextOrFail(ec);
    // Held weakly so the provider does not keep the ExternalContext alive. Once it is collected,
    // change events run their handlers without an ADFContextTask.
    _externalContextReference = new WeakReference<ExternalContext>(ec);

    MDSSession mdsSession = __getMDSSession();
    if (mdsSession == null) {
      _LOGGER.severe("The MDS skin repository could not be initialized because "+
          "it could not obtain an MDS session.");
      // Every early return leaves _skinReposCache null, which makes all later repository lookups
      // return null.
      return;
    }
    
    DtAtRtConfiguration.SkinRepositoryConfig skinReposConfig =
        (DtAtRtConfiguration.SkinRepositoryConfig)context.get(RepositoryConstants.REPOS_INIT_PARAM_SKIN_REPOS_CONFIG);
    DtAtRtConfiguration.SkinRepositoryConfig.MdsConfiguration srMdsConfig = 
        skinReposConfig.getMdsConfiguration();

    //
    // Context parameters override the configured values.
    // MDS path
    String mdsLocation =
        sc.getInitParameter(RepositoryConstants.PARAM_KEY_REPOSITORY_MDS_PATH);
    if (mdsLocation == null)
      mdsLocation = srMdsConfig.getLocation();
    _mdsLocation = mdsLocation;
    // MDS namespace
    String mdsNamespaceName = 
        sc.getInitParameter(RepositoryConstants.PARAM_KEY_REPOSITORY_MDS_NAMESPACE);
    if (mdsNamespaceName == null)
      mdsNamespaceName = srMdsConfig.getNamespace();
    // With no namespace configured, the skins path itself is the namespace. Otherwise the
    // namespace must be a prefix of the path, e.g. /oracle/adf for /oracle/adf/skins.
    if (mdsNamespaceName == null) {
      mdsNamespaceName = mdsLocation;
    } else {
      if (!_mdsLocation.startsWith(mdsNamespaceName)) {
        _LOGGER.severe("The MDS skin repository could not be initialized "+
            "because the skins path was not under the specified namespace.");
        return;
      }
    }
    try {
      _mdsNamespace = Namespace.create(mdsNamespaceName);
    } catch (InvalidNamespaceException ine) {
      _LOGGER.severe("The MDS skin repository could not be initialized "+
          "because the given namespace ("+mdsNamespaceName+") is invalid.");
      return;
    }
    
    _workDirectory = RepositoryUtils.getTempDirectory(sc);
    _skinReposCache = 
        new ConcurrentHashMap<String, Future<MDSSkinRepository>>();
    
    // Register _mdsListener
    _mdsListener = new MDSSkinChangeNotifier();
    try {
      NotificationManager mdsNm = NotificationManager.get(
                                      mdsSession.getMDSInstance());
      // destroy must unregister with the same path, extension and arguments as used here.
      mdsNm.registerListener(_mdsLocation+"/", 
                             MDSSkinRepository.__MDS_REPOS_EXT, null, null, _mdsListener, true);
    } catch (MDSConfigurationException mdsce) {
      // MDS notifications aren't enabled; continue without the listener.
      _LOGGER.severe("MDS skinning events will be ignored due to an MDS configuration issue.");
      _LOGGER.log(Level.SEVERE, mdsce.getMessage(), mdsce);
      // Cleared so destroy does not try to unregister a listener that was never registered.
      _mdsListener = null;
    }    
  }

  @Override
  public SkinRepository getRepository(SkinGuid skinGuid) {
    if (skinGuid == null)
      throw
        new IllegalArgumentException("Passed in SkinGuid cannot be null");

    // Need cast to MDSSkinGuid
    if (!(skinGuid instanceof MDSSkinRepository.MDSSkinGuid))
      return null;
    
    if (_skinReposCache == null)
      return null;
    
    MDSSkinRepository.MDSSkinGuid mdsSkinGuid = 
        (MDSSkinRepository.MDSSkinGuid)skinGuid;
    // A guid without a sandbox selects the global repository.
    return __getSkinRepository(mdsSkinGuid.getSandbox(), true);
  }

  @Override
  public SkinGuid restoreSkinGuid(String skinGuidStr) {
    if (skinGuidStr == null)
      return null;

    // Format: scheme, skin id, MDS guid and an optional sandbox name
    String[] parts = skinGuidStr.split(MDSSkinRepository.__SKIN_DELIM);
    // Exactly 3 parts (scheme, skin id, MDS guid) or 4 (plus sandbox) are accepted; any other
    // count, or a different scheme, gives null. String.split drops trailing empty strings, so an
    // empty trailing sandbox parses as no sandbox.
    if (parts.length < 3)
      return null;
    String scheme = parts[0];
    if (!MDSSkinRepository.__SKIN_GUID_PREFIX.equals(scheme))
      return null;
    
    String skinId = parts[1];
    String mdsGuid = parts[2];
    String sandbox = null;
    if (parts.length == 4) {
      sandbox = parts[3];
    } else if (parts.length != 3) {
      return null;
    }
    
    return new MDSSkinRepository.MDSSkinGuid(skinId, mdsGuid, sandbox); 
  }

  @Override
  public void destroy() {
    if (_mdsListener != null) {
      MDSSession mdsSession = __getMDSSession();
      if (mdsSession != null) {
        NotificationManager mdsNm = NotificationManager.get(
                                       mdsSession.getMDSInstance());
        // A null result is treated as the listener not having been unregistered.
        MOChangeListener unregistered =
            mdsNm.unregisterListener(_mdsLocation+"/",
                                     MDSSkinRepository.__MDS_REPOS_EXT, null, null, _mdsListener, true);
        if (unregistered == null) {
          _LOGGER.severe("The MDS skin repository MO change listener was "+
                         "not unregistered properly!");
        }
      } else {
        _LOGGER.severe("The MDS skin repository could not be destroyed "+
                       "because it could not obtain an MDS session.");
      }
    }
    MDSSession mdsSession = __getMDSSession();
    // Each sandbox listener is unregistered with the same name pattern it was registered with.
    for (Map.Entry<String, MDSSandboxChangeNotifier> notifier : _sandboxNotifiers.entrySet()) {
      NotificationManager.get(mdsSession.getMDSInstance()).unregisterSandboxChangeListener(
                                NamePattern.create(notifier.getKey()), notifier.getValue());
    }
    _sandboxNotifiers.clear();
    if (_skinReposCache != null) {
      _skinReposCache.clear();
      // Nulled so getCurrentRepository and getRepository return null after destroy.
      _skinReposCache = null;
    }
  }


  // ===== Methods used by MDSSkinRepository =====

  /**
   * Retrieves the MDSSession object for the current ADFContext.
   *
   * @return The MDSSession which is associated with the current ADFContext
   */
  static MDSSession __getMDSSession() {
    ADFContext adfContext = ADFContext.getCurrent();
    Object mdsSessionObj = adfContext.getMDSSessionAsObject();
    return (mdsSessionObj != null) ? (MDSSession)mdsSessionObj : null;
  }

  /**
   * Get the MDSSkinRepository for a given sandbox, creates it if it has not
   * been created before.
   * Unless <b>create</b> is set to true, this will return null if the 
   * MDSSkinRepository does not already exist.
   */
  MDSSkinRepository __getSkinRepository(String sandbox, boolean create) {
    String reposKey = sandbox;
    // Null and the empty string both map to the global key, but the builder still receives the
    // original sandbox value.
    if ((reposKey == null) || "".equals(reposKey))
      reposKey = _GLOBAL_SKIN_REPOS;
    Future<MDSSkinRepository> skinRepos = null;
    
    if (_skinReposCache != null)
      skinRepos = _skinReposCache.get(reposKey);
    if ((skinRepos == null) && !create)
      return null;

    if (skinRepos == null) {
      // Build the code that will be run if we're first
      Callable<MDSSkinRepository> builder = new Callable<MDSSkinRepository>() {
          public MDSSkinRepository call() throws InterruptedException {
            // register a sandbox change listener only if sandbox != null
            if (sandbox != null) {
              // At most one notifier per sandbox is kept in _sandboxNotifiers. A failure here is
              // only logged, and the repository is still built.
              try {
                MDSInstance mdsInstance = 
                    MDSSkinRepositoryProvider.__getMDSSession().getMDSInstance();
                NotificationManager mdsNm = NotificationManager.get(mdsInstance);
                MDSSandboxChangeNotifier notifier = new MDSSandboxChangeNotifier(sandbox);
                // the listener of a refreshed sandbox stays registered for its rebuilt repository
                if (_sandboxNotifiers.putIfAbsent(sandbox, notifier) == null)
                  mdsNm.registerSandboxChangeListener(NamePattern.create(sandbox), notifier);
              } catch (Exception e) {
                _LOGGER.severe("Could not register the skin repository "+
                                "sandbox listener...");
                _LOGGER.log(Level.SEVERE, e.getMessage(), e);
              }
            }
            return new MDSSkinRepository(
                            MDSSkinRepositoryProvider.this,
                            _mdsLocation,
                            sandbox,
                            _workDirectory);
          }
        };

      // Create a new (empty) future, submit it into cache
      FutureTask<MDSSkinRepository> createReposTask = 
          new FutureTask<MDSSkinRepository>(builder);
      // putIfAbsent lets only one thread install a task per key. That thread runs it, and every
      // other thread blocks in get() until it completes, so each repository is built once.
      skinRepos = _skinReposCache.putIfAbsent(reposKey, createReposTask);

      // If what came from the cache is null, we just submitted builder, so run it!
      if (skinRepos == null) {
        skinRepos = createReposTask; // we know we just submitted it
        // We are the first to do this
        createReposTask.run();
      }
    }

    // All threads retrieve the object for the task here
    try {
      // On failure, the two-argument remove drops only this failed task and leaves any task
      // another thread installed since. A later call with create=true builds again; null is
      // returned meanwhile.
      return skinRepos.get();
    } catch (Exception e) {
      // Likely cause is MDSSkinRepository constructor (or sandbox handling)
      // throwing some sort of exception. Remove the bogus entry from the map
      // in case the error is somehow transient.
      _skinReposCache.remove(reposKey, skinRepos);
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      return null;
    }
  }

  /**
   * The set of known or 'cached' sandboxes.
   */
  Collection<String> __listKnownSandboxes() {
    // The keys include the global repository key once that repository has been created.
    if (_skinReposCache.keySet().isEmpty())
      return Collections.emptySet();
    return Collections.unmodifiableSet(
                                new HashSet<String>(_skinReposCache.keySet()));
  }

  
  // ===== Internal methods =====
  
  /**
   * Determines the current sandbox (if any).
   *
   * @return name of current sandbox, or null if there is none
   */
  private String _getCurrentSandbox() {
    MDSSession mdsSession = __getMDSSession();
    // The session's version context decides the sandbox. No sandbox usage means the global
    // repository.
    VersionContext vc = mdsSession.getSessionOptions().getVersionContext();
    SandboxUsage sandboxUsage = SandboxHelper.getSandboxUsage(vc); 
    if (sandboxUsage == null)
      return null;

    return sandboxUsage.getSandboxName();
  }

  /**
   * Handles metadata change events in MDS.
   */
  private final class MDSSkinChangeNotifier implements MOChangeListener {
    public void metadataObjectChanged(final MOChangeEvent event, 
                                      final MDSInstance mdsInstance) {
      final MOChange moChange = event.getMOChange();
      final ChangeType change = moChange.getChangeType();
      final MOName moName = moChange.getMOReference().getMOName();
      final String moNameStr = moName.getLocalName();

      // Only the skin metadata file and the repository metadata file trigger work; changes to
      // other objects are ignored.
      if (MDSSkinRepository.__SKIN_METADATA_FILE.equals(moNameStr)) {
        // Callbacks arrive outside a request, so the handler runs in an ADFContextTask built from
        // the remembered ExternalContext. Once that has been collected, the handler uses whatever
        // ADFContext is current on the calling thread.
        ExternalContext ec = _externalContextReference.get();
        if (ec != null) {
          new ADFContextTask() {
              protected void performTask(Object actx, Object session, Object request, Object response) throws IOException {
                _handleSkinChangeEvent(event, mdsInstance, moName, change);
              }
            }.run(ec.getContext(), 
                  ec.getSession(false), 
                  ec.getRequest(), 
                  ec.getResponse());
        } else {
           _LOGGER.log(Level.WARNING, "Lost reference to external context, can not run skin change event within an ADFContext task.");
           _handleSkinChangeEvent(event, mdsInstance, moName, change);
        }
      } else if (MDSSkinRepository.__REPOS_METADATA_FILE.equals(moNameStr)) {
        ExternalContext ec = _externalContextReference.get();
        if (ec != null) {
          new ADFContextTask() {
              protected void performTask(Object actx, Object session, Object request, Object response) throws IOException {
                _handleReposMetadataUpdateMds(event, mdsInstance, change);          
              }
            }.run(ec.getContext(), 
                  ec.getSession(false), 
                  ec.getRequest(), 
                  ec.getResponse());
        } else {
           _LOGGER.log(Level.WARNING, "Lost reference to external context, can not run metadata update event within an ADFContext task.");
           _handleReposMetadataUpdateMds(event, mdsInstance, change);
        }
      }
    }
    
    private void _handleSkinChangeEvent(final MOChangeEvent event, 
                                        final MDSInstance mdsInstance, 
                                        final MOName moName, 
                                        final ChangeType change) {
      try {
        RepositoryUtils.Pair<MDSSkinRepository, MDSSession> pair =
              _getSkinRepositoryAndSessionForEvent(event, mdsInstance);
        if (pair != null) {
          MDSSkinRepository skinRepos = pair.getOne();
          MDSSession mdsSession = pair.getTwo();
          skinRepos.__handleSkinChangeEventFromMds(mdsSession, moName, change);
        }
      } catch (Exception e) {
        _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
    }
    
    private void _handleReposMetadataUpdateMds(final MOChangeEvent event, 
                                               final MDSInstance mdsInstance, 
                                               final ChangeType change) {
      try {
        RepositoryUtils.Pair<MDSSkinRepository, MDSSession> pair =
              _getSkinRepositoryAndSessionForEvent(event, mdsInstance);
        if (pair != null) {
          MDSSkinRepository skinRepos = pair.getOne();
          MDSSession mdsSession = pair.getTwo();
          skinRepos.__handleReposMetadataUpdateMds(mdsSession, change);
        }
      } catch (Exception e) {
        _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }      
    }
    
    private RepositoryUtils.Pair<MDSSkinRepository, MDSSession> 
                _getSkinRepositoryAndSessionForEvent(
                    final MOChangeEvent event, 
                    final MDSInstance mdsInstance) throws Exception {
      // When the event's sandbox differs from the current one, including when only one side is
      // null, a session for the event's sandbox is built. Otherwise a new session with the current
      // options is created.
      String currentSandbox = _getCurrentSandbox();
      String eventSandbox = event.getSandboxName();
      MDSSession protoMdsSession = __getMDSSession();
      SessionOptions prototypeOptions = protoMdsSession.getSessionOptions();
      MDSSession newMdsSession = null;

      // If the event comes from another sandbox than the current one, a
      //  session for the event's sandbox is needed.
      if (((currentSandbox != null) && !currentSandbox.equals(eventSandbox)) ||
          ((currentSandbox == null) && (eventSandbox != null))) { 
        
          VersionContext vc = null;
          if (eventSandbox != null) {
            try {
              // A sandbox that can no longer be found drops the event by returning null.
              SandboxUsage sandboxUsage = SandboxUsage.createSandboxUsage(
                                      eventSandbox, new Namespace[] {_mdsNamespace});
              vc = SandboxHelper.get(mdsInstance).createVersionContext(sandboxUsage);
            } catch (SandboxNotFoundException snfe) {
              // Assume sandbox has been deleted
              return null;
            }
          }
          
            // Copies the current options, replacing only the version context (null for an event on
            // the global repository) and leaving no verification context.
            SessionOptions ss = new SessionOptions(prototypeOptions.getIsolationLevel(),
                                                   prototypeOptions.getLocale(),
                                                   prototypeOptions.getCustConfig(),
                                                   vc,
                                                   null, // verification context
                                                   prototypeOptions.getCustomizationPolicy());
            newMdsSession = mdsInstance.createSession(ss, null);
      }

      // Otherwise use a new session with the current session's options
      if (newMdsSession == null)
        newMdsSession = mdsInstance.createSession(prototypeOptions, null);
        
      // create=false: events only update repositories that are already cached and never build one.
      MDSSkinRepository skinRepos =
             MDSSkinRepositoryProvider.this.__getSkinRepository(
                                                 eventSandbox, false);

      if (skinRepos == null)
        return null;

      return new RepositoryUtils.Pair<MDSSkinRepository, MDSSession>(
                                        skinRepos, newMdsSession);
    }
  }


  /**
   * Handles sandbox update events in MDS.  There should only be one such
   * change listener per instance of this class, per sandbox.
   */
  private final class MDSSandboxChangeNotifier
                                            implements SandboxChangeListener {
    private MDSSandboxChangeNotifier(String sandbox) {
      _sandbox = sandbox;
    }

    public void sandboxChanged(SandboxChangeEvent event, MDSInstance instance) {
      // A refresh only evicts the cached repository. The notifier stays registered and in
      // _sandboxNotifiers, so the rebuilt repository reuses it.
      if (SandboxChangeType.SANDBOX_REFRESH_BEGIN.equals(
                                                       event.getChangeType())) {
        // Remove repository instance if there's a refresh event so that
        // it is rebuilt on next access.
        _skinReposCache.remove(_sandbox);
      } else if (SandboxChangeType.SANDBOX_DESTROYED.equals(
                                                        event.getChangeType())) {
        // Remove repository instance if there's a destroy event
        // Else, will get errors trying to access backing MDS sandbox!
        // (and memory leak)
        _skinReposCache.remove(_sandbox);
        
        // The sandbox is gone, so remove this sandbox change listener.
        try {
          // The two-argument remove drops the entry only if it still maps to this notifier.
          _sandboxNotifiers.remove(_sandbox, this);
          NotificationManager mdsNm = NotificationManager.get(instance);
          mdsNm.unregisterSandboxChangeListener(NamePattern.create(_sandbox), this);
        } catch (Exception e) {
          _LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
      }
    }
    
    // sandbox name for which this is a listener
    private final String _sandbox;
  }


  // Registered MO change listener
  private volatile MDSSkinChangeNotifier _mdsListener = null;

  // MDS 'skins' location (e.g. /oracle/adf/skins)
  private volatile String _mdsLocation;

  // MDS namespace, could be one step above location (e.g. /oracle/adf)
  private volatile Namespace _mdsNamespace;

  // External context reference used to perform ADFContext operations from non-request call-backs
  private volatile WeakReference<ExternalContext> _externalContextReference;

  // Temporary work directory passed to the MDSSkinRepositories
  private volatile File _workDirectory;
  
  // Skin repositories keyed by sandbox name
  private volatile ConcurrentMap<String, Future<MDSSkinRepository>> _skinReposCache;

  // Registered sandbox change listeners keyed by sandbox name
  private final ConcurrentMap<String, MDSSandboxChangeNotifier> _sandboxNotifiers =
      new ConcurrentHashMap<String, MDSSandboxChangeNotifier>();

  // The key used to reference the global skin repository
  private static final String _GLOBAL_SKIN_REPOS = "__ADF_GLOBAL_MDS_SKIN_REPOS";

  private static final Logger _LOGGER = 
      Logger.getLogger(MDSSkinRepositoryProvider.class.getName());
}
