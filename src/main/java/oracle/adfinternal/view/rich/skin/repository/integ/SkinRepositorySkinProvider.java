package oracle.adfinternal.view.rich.skin.repository.integ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.ExternalContext;

import oracle.adf.view.rich.skin.repository.SkinGuid;
import oracle.adf.view.rich.skin.repository.SkinMatcher;
import oracle.adf.view.rich.skin.repository.SkinReference;
import oracle.adf.view.rich.skin.repository.SkinRepository;
import oracle.adf.view.rich.skin.repository.event.SkinReferenceEvent;
import oracle.adf.view.rich.skin.repository.event.SkinRepositoryEventListener;
import oracle.adfinternal.view.rich.skin.repository.utils.ADFContextTask;

import org.apache.myfaces.trinidad.skin.CustomMetadata;
import org.apache.myfaces.trinidad.skin.Skin;
import org.apache.myfaces.trinidad.skin.SkinFactory;
import org.apache.myfaces.trinidad.skin.SkinMetadata;
import org.apache.myfaces.trinidad.skin.SkinProvider;
import org.apache.myfaces.trinidad.skin.SkinVersion;
import org.apache.myfaces.trinidad.skin.event.SkinLifecycleEvent;

/**
 * Skin provider implementation for skins found in the repository.
 */
public class SkinRepositorySkinProvider extends SkinProvider
{
 
  @Override
  public Skin getSkin(final ExternalContext ec,
                      final SkinMetadata skinMetadata)
  {
    // The anonymous task cannot assign a local variable, so the lookup result is passed out
    // through this list, which holds at most one skin.
    final List<Skin> result = new ArrayList<Skin>();
    // getSession(false) is used so that looking up a skin never creates a session.
    new ADFContextTask()
    {

      @Override
      protected void performTask(Object context,
                                 Object session,
                                 Object request,
                                 Object response)
      {
        Skin skin = _getSkin(ec, skinMetadata);
        if (skin!=null) {
          result.add(skin);
        }
      }
    }.run(ec.getContext(), ec.getSession(false), ec.getRequest(), ec.getResponse());
    
    // Null when there is no current repository, no matching reference, or the skin could not be
    // created.
    if (result.isEmpty()) return null;
    return result.get(0);
  }

  @Override
  public Collection<SkinMetadata> getSkinMetadata(ExternalContext ec)
  {
    SkinRepository skinRepos = SkinRepository.getCurrentInstance();
    if (skinRepos == null)
       return Collections.emptyList();
    
    Collection<SkinReference> reposSkins = skinRepos.getSkins();
    if (reposSkins.isEmpty())
      return Collections.emptyList();
    
    ArrayList<SkinMetadata> metadata = new ArrayList<SkinMetadata>(reposSkins.size());
    for (SkinReference skinRef : reposSkins)
    {
      // The repository metadata is copied before the reference itself is added under its class
      // name. This lets metadata consumers get back to the SkinReference without altering the
      // reference's own map.
      Map<String,Object> cmd = new HashMap<String,Object>(skinRef.getMetadata());
      cmd.put(SkinReference.class.getName(), skinRef);
      
      CustomMetadata cm = new CustomMetadata(cmd);           
      
      SkinMetadata md = new SkinMetadata.Builder().
        id(skinRef.getId()).
        baseSkinId(skinRef.getExtends()).
        family(skinRef.getFamily()).
        styleSheetName(skinRef.getStylesheetId()).
        version(new SkinVersion(skinRef.getVersion(),true)).
        metadata(cm).
        build();

      metadata.add(md);
    }
    
    return Collections.unmodifiableCollection(metadata);
  }
 
  private Skin _getSkin(ExternalContext ec,
                        final SkinMetadata skinMetadata)
  {
    SkinRepository skinRepos = SkinRepository.getCurrentInstance();
    if (skinRepos == null)
       return null;
    // The listener is attached lazily, on the first lookup that finds a live repository, so that
    // later deletions can evict cached skins.
    _ensureListenerSetup();
        
    
    // Matching uses only id, family and version; base skin and stylesheet play no part.
    SkinMatcher matcher = SkinMatcher.builder().
      id(skinMetadata.getId()).
      family(skinMetadata.getFamily()).
      version(skinMetadata.getVersion()).
      build();
    
    SkinReference skinRef = skinRepos.getSkin(matcher);
    if (skinRef == null)
    {
      return null;
    }            
    
    // Now that we have a valid skin that maps to the input skin metadata, get the skin from the provider cache.
    return _getOrCreateSkin(ec, skinRef);
  }
  
  private Skin _getOrCreateSkin(ExternalContext ec, SkinReference skinRef)
  {
    final SkinGuid guid = skinRef.getGuid();
    Skin returnSkin = null;    
    
    // If the skin's guid's CachePolicy is NO_CACHE, we'll create a new skin every time.
    if (SkinGuid.CachePolicy.NO_CACHE.equals(guid.getCachePolicy()))
    {
      returnSkin = _createSkin(ec,skinRef);
      if (returnSkin == null)
        return null;
    } // If the CachePolicy hasn't been set to NO_CACHE and there isn't an entry in the cache for the 
    // specified guid, we'll create the skin, then check again for an entry and return
    // it if one exists or the skin we created.  The call to putIfAbsent keeps us from having to lock.
    else
    {      
      // Grab a reference to the current cache before we do anything so we're not affected by a 
      // thread that might replace it while trimming.
      ConcurrentMap<SkinGuid, SkinCacheEntry> cache = _skinCache;
      SkinCacheEntry entry = cache.get(guid);
      
      if (entry != null)
      {
        // getSkin refreshes the entry's timestamp, which keeps a skin that is in use away from the
        // oldest end when trimming.
        returnSkin = entry.getSkin();
      }
      
      if (returnSkin == null)
      {
        // We need to create the skin first... so go ahead and create it then check again to
        // ensure that another thread didn't put the skin in the cache while we were creating it, and 
        // return the cached entry if it has been added.
        Skin skin = _createSkin(ec,skinRef);
        // A failed creation is never cached, so the next request tries again.
        if (skin == null)
          return null;
          
        entry = new SkinCacheEntry(skin);
        // Check to see if we've reached the high water mark for cache size
        if (cache.size() >= _HIGH_WATERMARK)
        {
          // If we have reached the high water mark, then trim the cache under the cache lock
          cache = _trimCache();
        }      
          
        // If another thread stored a skin for this guid first, that skin is returned and the one
        // built here is dropped uncached.
        SkinCacheEntry existing = cache.putIfAbsent(guid, entry);
        if ( existing != null && existing.getSkin() != null)
        {
          returnSkin = existing.getSkin();
        }
        else
        {
          returnSkin = skin;
        }
      }
    }   
    // Runs for both cached and newly created skins, so a cached skin older than its repository
    // copy is flagged dirty.
    return _checkExpirationOfSkin(skinRef, returnSkin);
  }
  
  private ConcurrentMap<SkinGuid, SkinCacheEntry> _trimCache()
  {
    _cacheLock.lock();
    try
    { 
      ConcurrentMap<SkinGuid, SkinCacheEntry> cache = _skinCache;
      
      // Checked again under the lock because another thread may have trimmed already.
      if (cache.size() >= _HIGH_WATERMARK)
      { 
        // Create a copy of the skinCache so that the original cache can continue to exist during our trim operation
        cache = new ConcurrentHashMap<SkinGuid, SkinCacheEntry>(cache);
        
        int size = cache.size();
        
        // Create a new list to hold our skin source cache entries and add to sort by timestamp
        ArrayList<SkinCacheEntry> toRemove = new ArrayList<SkinCacheEntry>(cache.values());
        
        // Sort the list ascending by time stamp, oldest entries first
        Collections.sort(toRemove,new Comparator<SkinCacheEntry>(){
          public int compare(SkinCacheEntry o1, SkinCacheEntry o2)
          {
            long t1 = o1.getTimestamp();
            long t2 = o2.getTimestamp();
            if (t1 < t2)
              return -1;
            else if (t1 == t2)
              return 0;
            else
              return 1;
          }
        });
        
        // At size 10 this destroys 5 of the oldest entries, leaving 5. If concurrent puts raised
        // the size to 12, it destroys 7.
        int destroyCount = size - (_LOW_WATERMARK); // The number to destroy to give our cache only _LOW_WATERMARK entries in the cache so that
        //if the customer is switching skins frequently we won't have to recreate a skin immediately
        
        for (int i = 0; i < destroyCount; i++)
        {
          SkinCacheEntry removeEntry = toRemove.get(i);
          Skin skinToRemove = removeEntry.getSkin();
          // Removes the mapping whose value is this entry. SkinCacheEntry does not override
          // equals, so the match is by identity.
          cache.values().remove(removeEntry);
          // Fire the Trinidad lifecycle event to let the Trinidad core destroy the skin and any stylesheets
          fireLifecycleEvent(new SkinLifecycleEvent(skinToRemove, SkinLifecycleEvent.Type.DELETED));
        }
        
        // Set our current cache to the new cache
        _skinCache = cache;        
      }
      
      return cache;
    }
    finally
    {
      _cacheLock.unlock();
    }
  }
  
  private Skin _checkExpirationOfSkin(SkinReference skinRef, Skin skin)
  {
    long lastModified = skinRef.getLastModifiedTime();
    
    // The property must already hold a Long, which _createSkin sets for every skin it returns.
    long timestamp = (Long) skin.getProperty(_TIMESTAMP_KEY);
    // Example: stored 1000, repository 2000. The skin is marked dirty and 2000 is stored, so it is
    // not flagged again until the next modification.
    if (timestamp < lastModified)
    {
      skin.setDirty(true);
      skin.setProperty(_TIMESTAMP_KEY, lastModified);
    }
    return skin;
  }
  
  private Skin _createSkin(ExternalContext ec, SkinReference skinRef)
  {    
    SkinFactory skinFactory = SkinFactory.getFactory();
    
    if (skinFactory == null)
      return null;
    
    String id = skinRef.getId();
    String extendsSkin = skinRef.getExtends();
    
    // The base skin is identified by id alone.
    SkinMetadata baseSkinIdMetadata = new SkinMetadata.Builder().
    id(extendsSkin).build();
    
    SkinMetadata newSkinMd = new SkinMetadata.Builder().
      id(id).
      baseSkinId(extendsSkin).
      family(skinRef.getFamily()).
      styleSheetName(skinRef.getStylesheetId()).
      version(new SkinVersion(skinRef.getVersion(),true)).
      build();
    
    // Pass the base skin ID and new skin metadata into the skin factory.
    try
    {
      Skin skin = skinFactory.createSkin(ec, baseSkinIdMetadata, newSkinMd);
      if (skin != null)
      {
       skin.setDirty(true);
        
       try
       {
         _cacheLock.lock();
         // We need to remove any existing skins with this ID from the cache
         // before we add this one.
         String newSkinId = skin.getId();
         // Removing through the values view while iterating is permitted on ConcurrentHashMap,
         // whose iterators do not throw ConcurrentModificationException.
         Collection<SkinCacheEntry> cachedSkins = _skinCache.values();
         for (SkinCacheEntry skinCacheEntry : cachedSkins)
         {
           // read the entry without marking it as used
           Skin curSkin = skinCacheEntry._skin;
           
           // Matching is by skin id rather than guid, so any cached skin with the same id,
           // whatever its guid, is evicted when a replacement is built. This also applies on the
           // NO_CACHE path.
           if (curSkin != null && newSkinId.equals(curSkin.getId()))
           {
             // Remove the item from the cache and fire the deletion lifecycle event so our stylesheet can get deleted
             cachedSkins.remove(skinCacheEntry);
             fireLifecycleEvent(new SkinLifecycleEvent(curSkin, SkinLifecycleEvent.Type.DELETED));
           }
         }
       }
       finally
       {
         _cacheLock.unlock();
       }
       // Safe to set this value since it couldn't be used by the viewroot until the skin is returned out of this method
       skin.setProperty(_TIMESTAMP_KEY, skinRef.getLastModifiedTime());
      }
      else 
      {
        _LOGGER.log(Level.SEVERE,"No skin found matching metadata: " + newSkinMd.toString() + " Base skin metadata: " + baseSkinIdMetadata.toString());
      }
      return skin;
    }
    catch (Exception e)
    {      
      // Any failure from the factory is logged and yields no skin instead of propagating to the
      // caller.
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      return null;
    }    
  }
  
  private void _ensureListenerSetup()
  {    
      // Double-checked with a volatile flag, so the global listener is added at most once per
      // provider.
      if (!_listenerAttached)
      {
        _cacheLock.lock();
        try
        {
          if (!_listenerAttached)
          {
            _listener = new SkinProviderSkinRepositoryEventListener();
            SkinRepository.addGlobalListener(_listener);
            _listenerAttached = true;
          }
        }
        finally
        {
          _cacheLock.unlock();
        }
      }    
  }
  
  /**
   * Served Trinidad has no listener for skin lifecycle events, so a skin
   * dropped from the cache is only logged.
   */
  protected void fireLifecycleEvent(SkinLifecycleEvent event)
  {
    // The guard avoids building the message when FINE is off.
    if (_LOGGER.isLoggable(Level.FINE))
      _LOGGER.fine("Skin " + event.getSkin().getId() + " dropped from the cache: " + event.getType());
  }

  private class SkinProviderSkinRepositoryEventListener implements SkinRepositoryEventListener
  {
    public void skinReferenceChanged(SkinReferenceEvent event)
    {      
      // Only deletions are handled here; modified skins are caught by the timestamp check on
      // lookup.
      if (SkinReferenceEvent.EventType.DELETED.equals(event.getType()))
      {
        _cacheLock.lock();
        try
        {
          // Done under _cacheLock so the removal cannot land in a map that _trimCache is about to
          // replace.
          SkinCacheEntry removed = _skinCache.remove(event.getSkinGuid());
          if (removed != null)
          {
            // Fire the lifecycle deleted event since we've removed the skin from our cache
            fireLifecycleEvent(new SkinLifecycleEvent(removed.getSkin(), SkinLifecycleEvent.Type.DELETED));
          }
        }
        finally
        {
          _cacheLock.unlock();          
        }
      }      
    }
  }
  
  /**
   * Pairs a skin with its last access time; the oldest entries are destroyed first when trimming.
   */
  private static class SkinCacheEntry
  {
   
    private SkinCacheEntry(Skin skin)
    {
      _skin = skin;
      this._timestamp = System.currentTimeMillis(); 
    }      
  
    protected Skin getSkin()
    {
      // Update the timestamp anytime someone fetches the skin from this
      // entry so we know that it was freshly used
      this._timestamp = System.currentTimeMillis();
      return _skin;
    }
    
    protected long getTimestamp()
    {
      return _timestamp;
    }
    
    private volatile long _timestamp;
    private final Skin _skin;
  }
  
  private volatile boolean _listenerAttached = false;
  private SkinProviderSkinRepositoryEventListener _listener;
  private ReentrantLock _cacheLock = new ReentrantLock();
  /**
   * Volatile because _trimCache replaces the whole map rather than trimming it in place.
   */
  private volatile ConcurrentMap<SkinGuid, SkinCacheEntry> _skinCache = new ConcurrentHashMap<SkinGuid, SkinCacheEntry>(13, 0.7f);  

  /**
   * Reaching 10 entries triggers a trim down to _LOW_WATERMARK.
   */
  private static final int _HIGH_WATERMARK = 10;
  private static final int _LOW_WATERMARK = 5;
  
  /**
   * Skin property holding the repository last-modified time the skin reflects.
   */
  private static final String _TIMESTAMP_KEY = "oracle.adf.skin.repository.TIMESTAMP";
  private static final Logger _LOGGER = Logger.getLogger(SkinRepositorySkinProvider.class.getName());
}
