package oracle.adfinternal.view.rich.skin.repository;

import java.util.regex.Pattern;

/**
 * This class contains various names that are useful for operating against a repository.
 */
public final class RepositoryConstants
  {    
    // The following set of params configure the default repository if given
    public static final String PARAM_KEY_REPOSITORY_TYPE = "oracle.adf.view.rich.SKIN_REPOSITORY";
    public static final String PARAM_KEY_REPOSITORY_FILE_PATH = "oracle.adf.view.rich.SKIN_REPOSITORY_FILE_PATH"; // Only used if SKIN_REPOSITORY is set to REPOS_TYPE_FILE
    public static final String PARAM_KEY_REPOSITORY_FILE_STRATEGY = "oracle.adf.view.rich.SKIN_REPOSITORY_FILE_STRATEGY"; // Only used if SKIN_REPOSITORY is set to REPOS_TYPE_FILE
    public static final String PARAM_KEY_REPOSITORY_MDS_PATH = "oracle.adf.view.rich.SKIN_REPOSITORY_MDS_PATH"; // Only used if SKIN_REPOSITORY is set to REPOS_TYPE_MDS
    public static final String PARAM_KEY_REPOSITORY_MDS_NAMESPACE = "oracle.adf.view.rich.SKIN_REPOSITORY_MDS_NAMESPACE"; // Only used if SKIN_REPOSITORY is set to REPOS_TYPE_MDS
    
    // Repository type values
    public static final String REPOS_TYPE_FILE = "file";
    public static final String REPOS_TYPE_MDS = "mds";

    // init parameter for backward compatibility
    public static final String REPOS_INIT_PARAM_SKIN_REPOS_CONFIG = "skin-repos-config"; // Only used if SKIN_REPOSITORY is set to REPOS_TYPE_FILE
    
    // Used for saving / loading stuff from MBean server    
    public static final String MBEAN_RUNTIME_CONTEXT = "java:comp/env/jmx/runtime";
    public static final String SKIN_REPOSITORY_MBEAN_APP_NAME_PARAM = "AppName";
    public static final String SKIN_REPOSITORY_MBEAN_NAME_PFX = "oracle.adf.view.rich:Name=SkinRepository,AppName=";
    
    // Regex used to extract the guid and the resource path from one of the skin jars that works in a file repository.    
    public static final String SKR_MARKER = "adfsr";
    /**
     * Matches "/adfsr/<any segment>/<guid>/<resource path>", the form copyCss writes; group 1 is
     * the guid, group 2 the rest. Example: "/adfsr/123/g1/img%2Fa.png" gives "g1" and
     * "img%2Fa.png".
     */
    public static final Pattern SKR_PATTERN = Pattern.compile("^\\/" + SKR_MARKER + "\\/{1}[^\\/]*\\/{1}([^\\/]*)\\/{1}(.+)$");

    /**
     * Captures the text inside url(...) without its optional quotes; the greedy leading ".*" picks
     * the last url() on a line. Example: "background:url('img/a.png');" gives "img/a.png".
     */
    public static final Pattern SINGLE_URL = Pattern.compile(".*url\\(\\'{0,1}\\\"{0,1}([^\\'\\\"]*)\\'{0,1}\\\"{0,1}\\).*");

    
    
    private RepositoryConstants()
    {
    }
  }
