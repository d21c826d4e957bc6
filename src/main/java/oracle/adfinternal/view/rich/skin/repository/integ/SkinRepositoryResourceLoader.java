package oracle.adfinternal.view.rich.skin.repository.integ;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import oracle.adf.view.rich.skin.repository.SkinGuid;
import oracle.adf.view.rich.skin.repository.SkinReference;
import oracle.adf.view.rich.skin.repository.SkinRepository;
import oracle.adf.view.rich.skin.repository.event.SkinReferenceEvent;
import oracle.adf.view.rich.skin.repository.event.SkinRepositoryEventListener;
import oracle.adf.view.rich.skin.repository.utils.DecodingUtils;
import oracle.adf.view.rich.skin.repository.utils.ResourceUtils;
import oracle.adfinternal.view.rich.skin.repository.RepositoryUtils;
import oracle.javatools.util.Tuple;

import org.apache.myfaces.trinidad.resource.ResourceLoader;

/**
 * A ResourceLoader implementation that is able to locate and
 * use the skin attached resources implementation-wise.
 * 
 * @see org.apache.myfaces.trinidad.resource.ResourceLoader
 */
public class SkinRepositoryResourceLoader extends ResourceLoader
{
  /**
   * Specialized URL find for skin specific resources
   * 
   * @inheritDoc
   */
  protected URL findResource(String path) 
    throws IOException
  {
    // decode the path and get URL live from the cache
    // if there is one
    path = URLDecoder.decode(path, "UTF-8");
    // The cache is keyed by the decoded path, so encoded and plain forms of one path share an
    // entry.
    URL url = _cache.get(path);
    
    if (url == null)
    {
      // no url yet, use find resource to obtain
      // it from the skin repository
      RepositoryUtils.Triplet<SkinRepository, SkinReference, URL> resource = _findResource(path);
      // Unresolved paths are not cached, so each lookup asks the repositories again.
      if (resource != null)
      {
        // resource found, create new stream handler implementation
        // and place new URL to cache, if possible
        URLStreamHandlerImpl urlStreamHandler =
          new URLStreamHandlerImpl(
              path, resource.getTwo().getGuid(), resource.getThree());
        
        // the URL uses the "cache" protocol and is served by the
        // stream handler created above
        url = new URL("cache", null, -1, path, urlStreamHandler);
        // Only the thread whose URL entered the cache registers its handler, so each cached path
        // has exactly one listening handler.
        URL mappedUrl = _cache.putIfAbsent(path, url);
        if (mappedUrl == null)
          // register the new stream handler as a listener for the given repository
          resource.getOne().addListener(urlStreamHandler);
      }
    }
    // Null when the path is not a resolvable skin resource.
    return url;
  }

  /**
   * Locates the repository, skin reference and resource URL for
   * the given skin resource path.
   */
  private RepositoryUtils.Triplet<SkinRepository, SkinReference, URL>
  _findResource(String origPath)
    throws IOException
  {
    // returns non null, if the given path fits the
    // skin reference pattern
    Tuple<String, String> decoded =
      DecodingUtils.decodeSkinReferenceCssPath(origPath);
    // Null when the path does not match the skin reference pattern.
    if (decoded != null)
    {
      // we have a candidate 
      String skinGuidStr = decoded.object1();
      // Resource path relative to the skin, resolved by the skin reference below.
      String path        = decoded.object2();

      // restore the skin-guid to do additional sanity
      // checks on it
      SkinGuid guid = SkinRepository.restoreSkinGuid(skinGuidStr);
      if (guid == null)
        // cannot restore guid, no resolution possible
        return null;
      
      // get the repository that owns the skin
      SkinRepository skinRepos = SkinRepository.getRepository(guid);
      if (skinRepos == null)
        // cannot handle this skin, no resolution possible
        return null;
      SkinReference skin = skinRepos.getSkin(guid);
      if (skin == null)
        // no skin reference, no resolution possible
        return null;
      
      // [1] using the skin reference located above, 
      //     figure out the resource-candidate
      // [2] if this candidate resolved to something
      //     meaningful, use it as provider next to
      //     skin reference
      URI target = skin.resolveResource(path);
      // A null target means the skin has no such resource. toURL may throw MalformedURLException,
      // which leaves findResource as an IOException.
      return (target != null) ?
        new RepositoryUtils.Triplet<SkinRepository, SkinReference, URL>(
            skinRepos, skin, target.toURL()) : null;
    }
    
    // no valid path format
    return null;
  }

  /**
   * Indicate whether URLs received from this loader
   * are cachable
   * 
   * @inheritDoc
   */
  public boolean isCachable()
  {
    // URLs are reported as not cachable; this loader's own cache is the one kept consistent
    // through skin events.
    return false;
  }

  /**
   * Stream handler implementation that is able to serve
   * skin attached resources.
   * 
   * For each URL in the cache, there is only one instance
   * of this handler. This handler is also registered
   * as a listener to the skin-reference owner, so it receives
   * information about changes to that skin. This is required
   * to keep the internal cache of this loader consistent.
   * 
   * @see SkinRepositoryResourceLoader#isCachable()
   */
  class URLStreamHandlerImpl extends URLStreamHandler
  implements SkinRepositoryEventListener
  {
    /**
     * @param path
     * @param skinGuid
     * @param delegate
     */
    public URLStreamHandlerImpl(
      String  path,
      SkinGuid skinGuid,
      URL delegate)
    {
      _path = path;
      _skinGuid  = skinGuid;
      // Only file URLs are accepted. The IllegalStateException is unchecked and passes through
      // findResource.
      if (!"file".equals(delegate.getProtocol()))
      {
        // path is using a non file location, this should
        // not occur, since we are working with a file-system
        // based repository implementation
        throw new IllegalStateException(
          "Path: " + _path + " using a non file connection!");
      }
      
      File file = null;
      try
      {
        // extract file out of the delegate
        file = new File(delegate.toURI());
      }
      catch(URISyntaxException use)
      {
        // Wrapped unchecked because the constructor declares no checked exceptions.
        throw new RuntimeException(use);
      }
      _file = file;
    }

    /**
     * If the skin of this handler was updated or deleted, it will be
     * invalidated. What this means is that it will signal that no
     * further stream can be retrieved for it. Furthermore, the skin
     * resource will be removed from the cache.
     * 
     * @inheritDoc
     */
    @Override
    public void skinReferenceChanged(SkinReferenceEvent event)
    {
      SkinReferenceEvent.EventType type =
        event.getType();
      // Other event types leave the handler and its cache entry untouched.
      if (SkinReferenceEvent.EventType.DELETED.equals(type) ||
          SkinReferenceEvent.EventType.UPDATED.equals(type))
      {
        SkinGuid eventSkinGuid = event.getSkinGuid();
        // After this, the handler is flagged invalid, its path leaves the cache and it stops
        // listening. The next findResource builds a fresh handler for the path.
        if (!eventSkinGuid.matches(_skinGuid))
          // another skin changed, this resource is still valid
          return;
        
        // invalidate this resource, 
        _invalidated = true;
        
        // and remove if from the cache
        _cache.remove(_path);
        
        // unregister listener at source
        event.getSkinRepository().removeListener(this);
      }
    }
    
    /**
     * @inheritDoc
     */
    @Override
    protected URLConnection openConnection(URL url)
      throws IOException
    {
      // connection serving the file of this handler
      return new URLConnectionImpl(
          url,
          _file,
          this);
    }

    /**
     * Returns a stream on the contents of the skin attached resource,
     * if available
     * 
     * @return the contents, or an empty stream if the file doesn't
     *         exist or the skin was invalidated
     * @throws IOException no stream obtainable
     */
    protected InputStream getInputStream() 
      throws IOException
    {
      // A deleted file or invalidated skin yields an empty stream, not an exception. Once
      // invalidated, this handler never serves content again, even if the file reappears.
      if (_invalidated || !_file.exists())
      {
        // return a 0 byte input-stream indicating
        // that path is not available
        return new ByteArrayInputStream("".getBytes());
      }
      
      // we have a valid file, used buffered read
      if (_contents == null)
      {
        // The file is read once and kept for the handler's lifetime. Changes on disk are seen only
        // through a new handler after an UPDATED or DELETED event.
        InputStream        in  = new FileInputStream(_file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ResourceUtils.copy(in, out);
        _contents = out.toByteArray();
      }
      // Each call gets a fresh stream over the shared buffer.
      return new ByteArrayInputStream(_contents);
    }
    
    /**
     * Path associated with this handler
     */
    private final String  _path;
    
    /**
     * Skin-guid related to this handler
     */
    private final SkinGuid _skinGuid;
    
    /**
     * File containing the path data
     */
    private final File     _file;
    
    /**
     * In-memory cache for stored contents of skin-resource
     */
    private byte[]         _contents;
    
    /**
     * Indicates whether the associated skin was invalidated
     * at any time.
     */
    private boolean        _invalidated = false;
  }
  
  /**
   * URL connection implementation to serve skin attached resources
   */
  private static class URLConnectionImpl
  extends URLConnection
  {
    /**
     * Constructs the connection impl
     * 
     * @param url    URL of the connection
     * @param file   file containing the resource
     * @param handler associated URL stream handler
     * 
     * @see URLStreamHandlerImpl#openConnection(URL)
     */
    public URLConnectionImpl(
      URL    url,
      File   file,
      URLStreamHandlerImpl handler)
    {
      super(url);
      _file = file;
      _handler = handler;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void connect() 
      throws IOException
    {
    }

    /**
     * The content type as taken from the built-in file name map
     * 
     * @inheritDoc
     */
    @Override
    public String getContentType()
    {
      // Null when the file name map has no type for the extension.
      FileNameMap map = URLConnection.getFileNameMap();
      return map.getContentTypeFor(_file.toString());
    }

    /**
     * @inheritDoc
     */
    @Override
    public int getContentLength()
    {
      // Zero for a missing file. A 3,000,000,000 byte file exceeds Integer.MAX_VALUE and is
      // reported as -1, meaning unknown.
      long contentLength = _file.length();
      if (contentLength > Integer.MAX_VALUE)
        return -1;
      return (int) contentLength;
    }

    /**
     * @inheritDoc
     */
    @Override
    public long getLastModified()
    {
      // Zero when the file does not exist.
      return _file.lastModified();
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getHeaderField(String name)
    {
      // this handler doesn't support any headers
      return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
      // Bytes come from the handler's buffer, while length and last-modified read the file live,
      // so they can differ after an update or invalidation.
      return _handler.getInputStream();
    }

    /**
     * Underlying file of the resource
     */
    private final File     _file;
    
    /**
     * Skin-file handler
     */
    private final URLStreamHandlerImpl _handler;
  }
  
  /**
   * Entries are removed only by skin DELETED or UPDATED events through their handler.
   */
  private final ConcurrentMap<String, URL> 
    _cache = new ConcurrentHashMap<String, URL>();
}
