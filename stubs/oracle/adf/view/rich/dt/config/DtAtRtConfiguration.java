/*
 * Stand-in for ADF's application configuration
 * (oracle.adf.view.rich.dt.config.DtAtRtConfiguration), a part of the ADF host
 * that is not rebuilt.  It configures no skin repository: every value is null,
 * so the context parameters of RepositoryConstants decide.
 */
package oracle.adf.view.rich.dt.config;

/**
 * The application configuration, of which the skin repository uses its part.
 */
public class DtAtRtConfiguration
{
  public static DtAtRtConfiguration getInstance()
  {
    return _INSTANCE;
  }

  public SkinRepositoryConfig getSkinRepositoryConfiguration()
  {
    return _skinRepositoryConfig;
  }

  /**
   * The skin repository part of the configuration.
   */
  public static class SkinRepositoryConfig
  {
    public String getConfigurationType()
    {
      return null;
    }

    public FileConfiguration getFileConfiguration()
    {
      return _fileConfiguration;
    }

    public MdsConfiguration getMdsConfiguration()
    {
      return _mdsConfiguration;
    }

    public static class FileConfiguration
    {
      public String getPath()
      {
        return null;
      }
    }

    public static class MdsConfiguration
    {
      public String getLocation()
      {
        return null;
      }

      public String getNamespace()
      {
        return null;
      }
    }

    private final FileConfiguration _fileConfiguration = new FileConfiguration();
    private final MdsConfiguration _mdsConfiguration = new MdsConfiguration();
  }

  private final SkinRepositoryConfig _skinRepositoryConfig = new SkinRepositoryConfig();

  private static final DtAtRtConfiguration _INSTANCE = new DtAtRtConfiguration();
}
