package oracle.adfinternal.view.rich.skin.repository.file;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.ExternalContext;
import javax.servlet.ServletContext;

import oracle.adf.view.rich.dt.config.DtAtRtConfiguration;
import oracle.adf.view.rich.skin.repository.SkinGuid;
import oracle.adf.view.rich.skin.repository.SkinRepository;
import oracle.adf.view.rich.skin.repository.file.LocationStrategy;
import oracle.adf.view.rich.skin.repository.provider.SkinRepositoryProvider;
import oracle.adf.view.rich.skin.repository.provider.SkinRepositoryType;
import oracle.adfinternal.view.rich.skin.repository.RepositoryConstants;
import oracle.adfinternal.view.rich.skin.repository.RepositoryUtils;

/**
 * Skin repository provider implementation based on file-system
 */
@SkinRepositoryType(value = RepositoryConstants.REPOS_TYPE_FILE)
public class FileSystemSkinRepositoryProvider 
  extends SkinRepositoryProvider
{
  /**
   * @inheritDoc
   */
  @Override
  public SkinRepository getCurrentRepository()
  {
    // Null before init, after a failed init and after destroy.
    return _fileBasedSkinRepository;
  }

  /**
   * @inheritDoc
   */
  @Override
  public SkinRepository getRepository(SkinGuid skinGuid)
  {
    // Only guids of the file-system repository map to it; any other guid kind, or null, yields
    // null.
    if (skinGuid instanceof FileSystemSkinRepository.FileSkinGuid)
      return _fileBasedSkinRepository;
    return null;
  }

  /**
   * @inheritDoc
   */
  @Override
  public SkinGuid restoreSkinGuid(String skinGuidStr)
  {
    // Assumes init created a repository. The field is null before init, after a failed init and
    // after destroy.
    return _fileBasedSkinRepository.__restoreSkinGuid(skinGuidStr);
  }
  
  /**
   * @inheritDoc
   */
  @Override
  public void init(
    ExternalContext   ec,
    Map<String, Object> params)
  {
    // This runs outside the try, so any exception it throws reaches the caller instead of being
    // logged below.
    ServletContext sc      = RepositoryUtils.getServletContextOrFail(ec);

    try
    {
      // If the config entry is missing, this leads to a NullPointerException. The catch below
      // handles it and leaves the provider without a repository.
      DtAtRtConfiguration.SkinRepositoryConfig skinReposConfig =
        (DtAtRtConfiguration.SkinRepositoryConfig) params.get(RepositoryConstants.REPOS_INIT_PARAM_SKIN_REPOS_CONFIG);
      DtAtRtConfiguration.SkinRepositoryConfig.FileConfiguration srFileConfig =
        skinReposConfig.getFileConfiguration();
      
      // [1] pick the location for the file-system skin repository
      
      // [1-1] first try get the location from servlet-context
      String locationStr = 
               sc.getInitParameter(RepositoryConstants.PARAM_KEY_REPOSITORY_FILE_PATH);
      // The servlet-context init parameter takes precedence over the configured path.
      if (locationStr == null)
        // take the location from the configuration
        locationStr = srFileConfig.getPath();
      File location = null;
    
      if (locationStr != null)
      {
        // we have one
        location = new File(locationStr);
        // A missing directory passes if mkdirs creates it. An existing path must still be
        // writable.
        if (
             // basic sanity checks
            (
              // location exists
              !location.exists() &&
              // and cannot be created
              !location.mkdirs()
            ) ||
            // can the file be written to
            !location.canWrite()
          )
        {
          // invalid location
          _LOGGER.log(
            Level.SEVERE,
            "Location " + locationStr +
            " specified for the skin repository could not be written to or " +
            "created, ignoring...");
          // Clearing it makes the strategy step below run as if no location had been given.
          location = null;
        }
      }
      
      // The strategy is asked only when no usable explicit location exists. Its result is not
      // checked for writability and may be null.
      if (location == null)
      {
        // no valid location was specified, use the strategy
        String strategyClassStr =
          sc.getInitParameter(RepositoryConstants.PARAM_KEY_REPOSITORY_FILE_STRATEGY);
        if (strategyClassStr != null)
        {
          // there is an override
          ClassLoader cl = Thread.currentThread().getContextClassLoader();
          // asSubclass throws ClassCastException for a class that is not a LocationStrategy.
          // newInstance needs an accessible no-arg constructor. The catch below turns every such
          // failure into "no repository".
          Class<? extends LocationStrategy> strategyClass =
            cl.loadClass(strategyClassStr).asSubclass(LocationStrategy.class);
          LocationStrategy strategy = strategyClass.newInstance();
          location = strategy.getLocation(sc);
        }
      }
      // Reached when neither an explicit path nor the strategy produced a location.
      if (location == null)
      {
        // if we still don't have a location, use the default
        // strategy for that
        location = (File) sc.getAttribute("javax.servlet.context.tempdir");
        // For example, a temp dir /tmp/app gives /tmp/app/skinning-repository. The directory is
        // not created or checked here.
        location = new File(location, "skinning-repository");
        _LOGGER.severe(
            "Could not find a location for the skin repository, using temporary " +
            "directory: " + location.getAbsolutePath());
      }
      
      // [2] create the repository at the given location
      _fileBasedSkinRepository = new FileSystemSkinRepository(this, location);
    }
    catch(Exception e)
    {
      // Any failure leaves no repository, so getCurrentRepository returns null afterwards.
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      _fileBasedSkinRepository = null;
    }
  }
  
  /**
   * @inheritDoc
   */
  @Override
  public void destroy()
  {
    // Only drops the reference; nothing on disk is touched.
    _fileBasedSkinRepository = null;
  }

  /**
   * File-system repository being used by this skin repository 
   * provider
   */
  private volatile FileSystemSkinRepository _fileBasedSkinRepository;
  
  private static final Logger _LOGGER =
    Logger.getLogger(FileSystemSkinRepositoryProvider.class.getName());
}
