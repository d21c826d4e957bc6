/*
 * Creates one SkinRepositoryProvider per application and caches it in the JSF application map,
 * using double-checked locking on a shared static lock. The repository type comes from a servlet
 * init parameter, or from the skin repository configuration if that parameter is blank. Candidate
 * class names are read from every META-INF/services file for the provider interface visible to the
 * context class loader. A candidate whose SkinRepositoryType annotation matches the type, ignoring
 * case, is instantiated and initialized; any failure falls back to the null provider. destroy
 * tears down the cached provider and removes it from the map under the same lock.
 */
package oracle.adfinternal.view.rich.skin.repository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.ExternalContext;
import javax.servlet.ServletContext;

import oracle.adf.view.rich.dt.config.DtAtRtConfiguration;
import oracle.adf.view.rich.skin.repository.provider.SkinRepositoryProvider;
import oracle.adf.view.rich.skin.repository.provider.SkinRepositoryType;
import oracle.adfinternal.view.rich.skin.repository.utils.ADFContextTask;

public final class SkinRepositoryAccess {

  /**
   * Acquire the SkinRepositoryProvider implementation.
   */
  public static SkinRepositoryProvider getSkinRepositoryProvider(
    final ExternalContext ec
  ) {
    // The interface's class name is the application-map key shared by this lookup and the removal
    // in destroy.
    String key = SkinRepositoryProvider.class.getName();
    Map<String, Object> appMap = ec.getApplicationMap();
    SkinRepositoryProvider appSkinReposProvider =
      (SkinRepositoryProvider) appMap.get(key);
    // The unlocked read keeps the common case lock-free, and the second read inside the lock stops
    // two threads that both saw null from each creating and storing a provider.
    if (appSkinReposProvider == null) {
      synchronized (_SC_LOCK) {
        appSkinReposProvider = (SkinRepositoryProvider) appMap.get(key);
        if (appSkinReposProvider == null) {
          appSkinReposProvider = _createSkinRepository(ec);
          appMap.put(key, appSkinReposProvider);
        }
      }
    }
    return appSkinReposProvider;
  }

  /**
   * Runs inside an ADFContextTask built from the current context, request and response, and the
   * existing session without creating one. If no provider is cached yet, getSkinRepositoryProvider
   * creates and initializes one before it is destroyed.
   */
  public static void destroy(
    final ExternalContext ec
  ) {
    // establish context for operation
    new ADFContextTask() {
      @Override
      protected void performTask(
        Object context,
        Object session,
        Object request,
        Object response
      ) {
        // destroy the repository
        getSkinRepositoryProvider(ec).destroy();
        // remove the repository from the application map
        Map<String, Object> appMap = ec.getApplicationMap();
        // Uses the same lock as creation so removal does not interleave with the locked creation
        // step; the next lookup builds a fresh provider.
        synchronized (_SC_LOCK) {
          appMap.remove(SkinRepositoryProvider.class.getName());
        }
      }
    }
      .run(
          ec.getContext(), 
          ec.getSession(false), 
          ec.getRequest(), 
          ec.getResponse()
      );
  }

  private static final SkinRepositoryProvider _createSkinRepository(
    final ExternalContext ec
  ) {
    // This call is outside the try block, so anything it throws reaches the caller instead of
    // yielding the null provider.
    ServletContext sc = RepositoryUtils.getServletContextOrFail(ec);
    try {
      DtAtRtConfiguration dtAtRtConfig = DtAtRtConfiguration.getInstance();
      DtAtRtConfiguration.SkinRepositoryConfig skinReposConfig =
        dtAtRtConfig.getSkinRepositoryConfiguration();
      // allow the user to override the configuration type
      String type = sc.getInitParameter(_INIT_SKIN_REPOS);
      // A whitespace-only parameter counts as unset, so "  " falls through to the configured type.
      // The configured value itself is checked only for null and empty, without trimming.
      if ((type == null) || "".equals(type.trim())) {
        type = skinReposConfig.getConfigurationType();
      }
      // if there is a type request then load the skin factory
      // implementations and scan for an implementation for the
      // configured storage type (e.g. db, file-system) as indicated
      // in the config
      if ((type != null) && !"".equals(type)) {
        ClassLoader activeClassLoader =
          Thread.currentThread().getContextClassLoader();
        // A set, so a class listed in several service files is tried once. HashSet iteration order
        // is unspecified, so if two classes declare the same type, either may be chosen.
        HashSet<String> providerClassNames = new HashSet<String>();
        String servicesLocation =
          "META-INF/services/" + SkinRepositoryProvider.class.getName();
        _collectSkinRepositoryImplementations(
          activeClassLoader,
          servicesLocation,
          providerClassNames
        );
        for (String className : providerClassNames) {
          try {
            Class clazz = activeClassLoader.loadClass(className);
            // Classes that do not implement the provider interface skip this block and are logged
            // below.
            if (SkinRepositoryProvider.class.isAssignableFrom(clazz)) {
              SkinRepositoryType reposType =
                (SkinRepositoryType) clazz.getAnnotation(
                  SkinRepositoryType.class
                );
              if (reposType == null) {
                _LOGGER
                  .severe(
                    String
                      .format(
                        "The class '%s' did not register a skin repository type, skipping...",
                        className
                      )
                  );
                continue;
              }
              // The comparison ignores case, so a type of "DB" selects a class annotated "db".
              if (!type.equalsIgnoreCase(reposType.value())) {
                continue;
              }
              // instantiate an instance of the provider
              SkinRepositoryProvider skinReposProvider =
                (SkinRepositoryProvider) clazz.newInstance();
              // initialize the provider
              Map<String, Object> srInitParams =
                Collections
                  .singletonMap(RepositoryConstants.REPOS_INIT_PARAM_SKIN_REPOS_CONFIG, skinReposConfig);
              // The provider gets the whole repository configuration under one init key and is
              // returned only after init. A runtime exception from init or the constructor is
              // caught by the outer handler, which ends the loop and returns the null provider.
              skinReposProvider.init(ec, srInitParams);
              // return the provider
              return skinReposProvider;
            }
            _LOGGER
              .severe(
                String
                  .format(
                    "The class '%s' is not a subclass of SkinRepositoryProvider,"
                      + " skipping...",
                    className
                  )
              );
          }
          catch (ClassNotFoundException cnfe) {
            // Per-class failures are only logged, so the remaining candidates are still tried.
            _LOGGER.log(Level.SEVERE, cnfe.getMessage(), cnfe);
          }
          catch (InstantiationException ie) {
            _LOGGER.log(Level.SEVERE, ie.getMessage(), ie);
          }
          catch (IllegalAccessException ia) {
            _LOGGER.log(Level.SEVERE, ia.getMessage(), ia);
          }
        }
        _LOGGER
          .severe(
            String
              .format(
                "The skin repository type '%s' was not recongized.",
                type
              )
          );
      }
    }
    catch (Exception e) {
      // Any other failure, including an IOException while reading service files, ends the search
      // here.
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }
    // if nothing, fall back to the null provider
    return SkinRepositoryProvider.NULL_REPOSITORY_PROVIDER;
  }

  /**
   * Adds to implNames the class names from every resource at location on the loader's path, one
   * name per non-blank line.
   */
  private static void _collectSkinRepositoryImplementations(
    ClassLoader cl,
    String location,
    HashSet<String> implNames
  ) throws IOException {
    //
    // scan for each encountered skin factory implementation 
    //
    Enumeration<URL> reposLocations = cl.getResources(location);
    while (reposLocations.hasMoreElements()) {
      URL loc = reposLocations.nextElement();
      BufferedReader in = null;
      try {
        in = new BufferedReader(new InputStreamReader(loc.openStream()));
        for (String nextLine = in.readLine(); nextLine != null; nextLine =
          in.readLine()) {
          String clazz = _parseServiceLine(nextLine);
          if (clazz != null) {
            implNames.add(clazz);
          }
        }
      }
      finally {
        // Each stream is closed even if reading fails. A close failure is ignored, but a read
        // failure still propagates and stops the scan of later locations.
        if (in != null) {
          try {
            in.close();
          }
          catch (IOException e) {
            // ignore
          }
        }
      }
    }
  }

  private static String _parseServiceLine(
    String line
  ) {
    // Everything from the first # onward is a comment: "com.x.Impl # db" yields "com.x.Impl",
    // while "# note" or a blank line yields null.
    int hashIndex = line.indexOf('#');
    if (hashIndex >= 0) {
      line = line.substring(0, hashIndex);
    }
    line = line.trim();
    if (line.length() > 0) {
      return line;
    }
    return null;
  }

  /**
   * Guards creation and removal of the cached provider. Being static, it is shared by every
   * ExternalContext that uses this class.
   */
  private static final Object _SC_LOCK = new Object();

  /**
   * Servlet init parameter naming the repository type; when non-blank it takes precedence over the
   * configured type.
   */
  private static final String _INIT_SKIN_REPOS =
    "oracle.adf.view.rich.SKIN_REPOSITORY";
  private static final Logger _LOGGER =
    Logger.getLogger(SkinRepositoryAccess.class.getName());
}
