/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.core;

import java.util.Locale;

import oracle.mds.versioning.VersionContext;

/**
 * The options of a session; of these the stand-in uses the version context.
 */
public class SessionOptions
{
  public SessionOptions(
    Object         isolationLevel,
    Locale         locale,
    Object         custConfig,
    VersionContext versionContext,
    Object         verificationContext,
    Object         customizationPolicy)
  {
    _isolationLevel = isolationLevel;
    _locale = locale;
    _custConfig = custConfig;
    _versionContext = versionContext;
    _customizationPolicy = customizationPolicy;
  }

  public Object getIsolationLevel()
  {
    return _isolationLevel;
  }

  public Locale getLocale()
  {
    return _locale;
  }

  public Object getCustConfig()
  {
    return _custConfig;
  }

  public VersionContext getVersionContext()
  {
    return _versionContext;
  }

  public Object getCustomizationPolicy()
  {
    return _customizationPolicy;
  }

  private final Object _isolationLevel;
  private final Locale _locale;
  private final Object _custConfig;
  private final VersionContext _versionContext;
  private final Object _customizationPolicy;
}
