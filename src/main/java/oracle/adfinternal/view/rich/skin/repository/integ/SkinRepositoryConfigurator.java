package oracle.adfinternal.view.rich.skin.repository.integ;

import java.lang.ref.WeakReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.ExternalContext;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.servlet.ServletContext;

import oracle.adf.view.rich.skin.repository.SkinRepository;
import oracle.adf.view.rich.skin.repository.provider.SkinRepositoryProvider;
import oracle.adfinternal.view.rich.skin.repository.RepositoryConstants;
import oracle.adfinternal.view.rich.skin.repository.RepositoryUtils;
import oracle.adfinternal.view.rich.skin.repository.SkinRepositoryAccess;
import oracle.adfinternal.view.rich.skin.repository.mbean.SkinRepositoryMonitor;
import oracle.adfinternal.view.rich.skin.repository.utils.ADFContextTask;

import org.apache.myfaces.trinidad.config.Configurator;

/**
 * Skin repository init class. This will be executed at ADF init time.
 */
public final class SkinRepositoryConfigurator extends Configurator
{
  /**
   * @inheritDoc
   */
  public void init(
    final ExternalContext externalContext)
  {
    // Outside a servlet environment nothing is set up, so the ADF context is never built.
    Object servletContext = externalContext.getContext();
    if (!(servletContext instanceof ServletContext))
      return;
    // doInit runs inside an ADF context built from the current context objects. getSession(false)
    // avoids creating a session just for initialization.
    new ADFContextTask()
    {
      @Override
      protected void performTask(
        Object context,
        Object session,
        Object request,
        Object response)
      {
        doInit(externalContext);
      }
    }.run(
        externalContext.getContext(),
        externalContext.getSession(false),
        externalContext.getRequest(),
        externalContext.getResponse());
  }
  
  /**
   * @inheritDoc
   */
  public void destroy()
  {
    doDestroy();
  }
  
  /**
   * Gets the rank of this configurator.
   * 
   * @return 2.0F
   */
  public float getRank()
  {
    return 2.0F;
  }
  
  /**
   * Actual initialization being done by this configurator
   * 
   * @param ec ExternalContext
   */
  protected void doInit(
    ExternalContext ec)
  {
    Object servletContext = ec.getContext();
    if (!(servletContext instanceof ServletContext))
    {
      // this shouldn't be installed as skin repository
      // in a non-web app
      return;
    }
    final ServletContext sc = (ServletContext) servletContext;
    
    SkinRepositoryProvider skinProvider = 
      SkinRepositoryAccess.getSkinRepositoryProvider(ec);
    // Null when the provider failed to initialize.
    SkinRepository skinRepos = skinProvider.getCurrentRepository();
    // Returning here leaves _isConfigured false, so doDestroy does nothing later.
    if (skinRepos == null)
      // no repository configured, no mbean
      // needed
      return;
    
    // remember external-context for destroy
    _externalContextReference = new WeakReference<ExternalContext>(ec);
    // Set before MBean registration, so destroy still runs even when registration fails or is
    // skipped below.
    _isConfigured = true;
    
    try
    {
      InitialContext ctx   = new InitialContext();
      Object       mbsObj = ctx.lookup(RepositoryConstants.MBEAN_RUNTIME_CONTEXT);

      // The MBean server is only looked up in JNDI. If it is absent or of another type, no monitor
      // is installed and no error is reported.
      if ((mbsObj != null) && 
          MBeanServer.class.isAssignableFrom(mbsObj.getClass()))
      {  
        // Each application gets its own MBean name from its context root. When this is null,
        // _appIdentifier stays null and doDestroy skips unregistering.
        _appIdentifier =
          RepositoryUtils.getContextRoot(sc, true);
        if (_appIdentifier == null)
        {
          // no app-identifier, no monitor can be registered
          return;
        }
        
        MBeanServer mbs = MBeanServer.class.cast(mbsObj);
        ObjectName name = new ObjectName(
            RepositoryConstants.SKIN_REPOSITORY_MBEAN_NAME_PFX + _appIdentifier);
      // An already registered MBean is kept as is. _appIdentifier is still set, so doDestroy will
      // unregister that name.
      if (mbs.isRegistered(name))
        _LOGGER.warning("Skin repository monitor already installed, skipping...");
      else
        mbs.registerMBean(
          new SkinRepositoryMonitor(skinProvider),
          name);
      }
    }
    catch(Exception e)
    {
      // The monitor is optional; the repository stays usable, so this is logged only at INFO.
      _LOGGER.log(Level.INFO, "Skin repository monitor was not initialized.", e);
    }
  }
  
  /**
   * Actual destroy code
   */
  protected void doDestroy()
  {
    // True only after doInit found a repository.
    if (!_isConfigured)
      // nothing to do
      return;
    ExternalContext ec = _externalContextReference.get();
    if (ec == null)
      _LOGGER.log(
        Level.SEVERE, "Lost reference to external context, can no " +
        "longer destroy skin repository safely.");
    else
      SkinRepositoryAccess.destroy(ec);
    
    // Set only when init obtained a context root, whether or not registration succeeded.
    if (_appIdentifier != null)
    {
      try
      {
        // unregister the mbean registered by the installation code
        InitialContext ctx = new InitialContext();
        // The server is looked up again because init does not keep it.
        Object mbsObj = ctx.lookup(RepositoryConstants.MBEAN_RUNTIME_CONTEXT);
        if ((mbsObj != null) &&
            MBeanServer.class.isAssignableFrom(mbsObj.getClass()))
        {
          MBeanServer mbs = MBeanServer.class.cast(mbsObj);
          ObjectName name = new ObjectName(
            RepositoryConstants.SKIN_REPOSITORY_MBEAN_NAME_PFX + _appIdentifier);
          // The check avoids InstanceNotFoundException when the MBean was never registered or is
          // already gone.
          if (mbs.isRegistered(name))
            mbs.unregisterMBean(name);
        }
      }
      catch(Exception e)
      {
        _LOGGER.log(Level.SEVERE, "Skin repository monitor was not uninstalled correctly.", e);
      }
    }
  }
  
  /**
   * Indicates whether this configurator was already successfully
   * initialized
   */
  private volatile boolean _isConfigured = false;
  
  /**
   * Application-identifier (aka context-root) for which
   * this configurator was initialized
   */
  private volatile String  _appIdentifier = null;
  
  /**
   * Weak reference to the external-context after init
   * so that it can be reused at destroy time
   */
  private volatile WeakReference<ExternalContext> _externalContextReference;
  
  private final static Logger
    _LOGGER = Logger.getLogger(SkinRepositoryConfigurator.class.getName());
}
