package oracle.adfinternal.view.rich.skin.repository.integ;

import java.io.IOException;

import oracle.adf.view.rich.skin.repository.SkinGuid;
import oracle.adf.view.rich.skin.repository.SkinReference;
import oracle.adf.view.rich.skin.repository.SkinRepository;

import org.apache.myfaces.trinidad.share.io.InputStreamProvider;
import org.apache.myfaces.trinidad.share.io.NameResolver;

/**
 * Implementation of name-resolver which is able to resolve
 * the css of skins stored in the skin-repository.
 * 
 * @see org.apache.myfaces.trinidad.share.io.NameResolver
 */
public class SkinRepositoryNameResolver implements NameResolver
{

  // name-resolver tag. Can be used to distinguish
  // resolution of skins being read from skin-repository
  public static final String NAME_RESOLVER_TAG = "skinRepository://";
  
  // [1] skin-guid and skin reference are instantiated
  // [2] skin should exist in skin-repository
  // [3] css is returned or exception if any of the above
  //     checks fail.
  /**
   * @inheritDoc
   */
  public InputStreamProvider getProvider(String name) throws IOException
  {
    // Every failure path throws a message-less IOException; null is never returned.
    if (name == null)
      throw new IOException();
    
    // The tag may appear anywhere in the name; text before it is ignored.
    int index = name.indexOf(NAME_RESOLVER_TAG);
    if (index == -1)
      // name didn't match, no resolution possible
      throw new IOException();

    // extract guid string
    String guidStr = 
      name.substring(
        index + NAME_RESOLVER_TAG.length(),
        name.length() - ".css".length());
    SkinGuid guid =
      SkinRepository.restoreSkinGuid(guidStr);
    if (guid == null)
    {
      // the skin-guid could not be restored.
      // Abort name resolution
      throw new IOException();
    }
    
    // Finds the repository owning this guid kind; null when no provider accepts it.
    SkinRepository skinRepos =
      SkinRepository.getRepository(guid);
    if (skinRepos == null)
      // cannot handle this skin, no resolution possible
      throw new IOException();
    SkinReference skinRef = skinRepos.getSkin(guid);
    if (skinRef != null)
    {
      // skinRef returned, construct the input-stream provider
      // for it
      InputStreamProvider ret = skinRef.getCss();
      if (ret == null)
        // no css, no resolution possible
        throw new IOException();
      return ret;
    }
    
    // no skin-ref, no css from it => no resolution possible
    throw new IOException();
  }

  /**
   * @inheritDoc
   */
  public NameResolver getResolver(String name)
  {
    // always return this resolver
    return this;
  }
}
