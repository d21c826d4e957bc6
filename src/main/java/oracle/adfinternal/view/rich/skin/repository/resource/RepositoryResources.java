package oracle.adfinternal.view.rich.skin.repository.resource;

import java.util.ResourceBundle;

/**
 * Gives the translatable messages of the skin repository, kept in the
 * RepositoryBundle resource bundle.
 */
public final class RepositoryResources
{
  /**
   * Returns the message for the given key.
   *
   * @param key the key of the message
   * @return the message
   */
  public static String get(String key)
  {
    // An unknown key throws MissingResourceException; the bundle follows the default locale.
    return ResourceBundle.getBundle(_BUNDLE).getString(key);
  }

  private RepositoryResources()
  {
  }

  private static final String _BUNDLE =
    "oracle.adfinternal.view.rich.skin.repository.resource.RepositoryBundle";
}
