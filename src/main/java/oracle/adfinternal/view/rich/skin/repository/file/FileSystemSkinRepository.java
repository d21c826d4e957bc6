/*
 * Keeps skins in a directory tree: each skin gets a subdirectory named by its id holding skin.srm
 * properties, skin-metadata.srm, skin.css and a resources directory, while skin-repository.srm at
 * the root records the active skin. Skins are read into an in-memory map the first time getSkins,
 * getSkin or getActiveSkin runs, and clear only resets the loaded flag so that the next read
 * rescans the disk. __updateSkin, __deleteSkin and activateSkin change files and the map under the
 * write half of one read/write lock, and readers take the read half. File locks on the properties
 * files, exclusive for writes and shared for reads, coordinate with other processes that use the
 * same directory. FileSkinGuid ties a skin id to the hash of the repository path, and a nested
 * monitor feature reports each skin's directory.
 */
package oracle.adfinternal.view.rich.skin.repository.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import oracle.adf.view.rich.skin.repository.CreateOptions;
import oracle.adf.view.rich.skin.repository.SaveOptions;
import oracle.adf.view.rich.skin.repository.SkinGuid;
import oracle.adf.view.rich.skin.repository.SkinMatcher;
import oracle.adf.view.rich.skin.repository.SkinReference;
import oracle.adf.view.rich.skin.repository.SkinRepository;
import oracle.adf.view.rich.skin.repository.monitor.Monitor;
import oracle.adf.view.rich.skin.repository.monitor.MonitorSupportFeature;
import oracle.adf.view.rich.skin.repository.provider.SkinRepositoryProvider;
import oracle.adf.view.rich.skin.repository.utils.ResourceUtils;
import oracle.adfinternal.view.rich.skin.repository.RepositoryConstants;
import oracle.adfinternal.view.rich.skin.repository.RepositoryUtils;

/**
 * Implementation of the SkinRepository that stores skins on the file system.
 */
public class FileSystemSkinRepository
  extends SkinRepository
{

  FileSystemSkinRepository(
    SkinRepositoryProvider srProvider,
    File                   location
    )
  {
    super(srProvider);
    // An existing plain file at the location cannot hold skin subdirectories, so it is rejected; a
    // missing location is created instead.
    if (location.exists() && !location.isDirectory())
    {
      throw new IllegalStateException(
        "Cannot create repository at: " + location.getAbsolutePath());
    }
    
    location.mkdirs();
    _skinReposLocation = location;
  }

  // javadoc inherited
  @Override
  public Collection<SkinReference> getSkins()
  {
    // ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the read lock is
    // released before the write lock is taken and the skins are loaded.
    _reposLock.readLock().lock();
    try 
    {
      if (!_areSkinsLoaded)
      {
        _reposLock.readLock().unlock();
        _reposLock.writeLock().lock();
        try 
        {
          _reloadSkinsFromDisk();
        }
        finally 
        {
          // Taking the read lock while the write lock is still held downgrades the lock, so no
          // writer can slip in between the reload and the copy below.
          _reposLock.readLock().lock();
          _reposLock.writeLock().unlock();
        }
      }
      
      // The values are copied into a new list under the read lock, so callers get a snapshot that
      // later updates or deletes do not change.
      return Collections.unmodifiableCollection(new ArrayList<SkinReference>(_skins.values()));
    }
    finally
    {
      _reposLock.readLock().unlock();
    }
  }

  // javadoc inherited
  @Override
  public SkinReference getSkin(
    SkinMatcher matcher
    )
  {
    _reposLock.readLock().lock();
    try 
    {
      if (!_areSkinsLoaded)
      {
        _reposLock.readLock().unlock();
        _reposLock.writeLock().lock();
        try 
        {
          // we check this again to prevent a race condition
          // if the skins were loaded while waiting for
          // the lock then there is no reason to reload them
          if (!_areSkinsLoaded)
          {
            _reloadSkinsFromDisk();
          }
        }
        finally 
        {
          _reposLock.readLock().lock();
          _reposLock.writeLock().unlock();
        }
      }
      
      // Lookup order: an explicit id, else an id composed from family and version, goes straight
      // to the map, and only when neither is available are all skins scanned. For example, family
      // "ocean" and version "1.0" with no id looks up "ocean_1.0".
      SkinReference found = null;
      String skinId = matcher.getId();
      if (skinId == null)
      {
        String skinFamily = matcher.getFamily();
        String skinVersion = matcher.getVersion();
        //special case - optimized skin-id lookup.
        // we should be able to do an optimized lookup from
        // a skin-id if the family and version are known.
        if ((skinFamily != null) && (skinVersion != null))
        {
          skinId = __composeSkinId(skinFamily, skinVersion);
        }
      }
  
      // optimized id lookup
      if (skinId != null)
      {
        // When an id is known and not in the map, no scan is done, because the map is keyed by the
        // same id.
        found = _skins.get(skinId);
        if (found == null)
        {
          return null;
        }
      }

      if (found != null)
      {
        // A skin found by id must still satisfy the rest of the matcher's criteria, otherwise null
        // is returned.
        if (matcher.matches(found))
        {
          return found;
        }
        else
        {
          return null;
        }
      }
      else
      {
        // didn't find a skin
        // we use brute force for this
        Iterator<SkinReference> iterator = _skins.values().iterator();
        // The scan returns the first match in HashMap iteration order, which is unspecified, so
        // with several matching skins the one returned is not fixed.
        while(iterator.hasNext())
        {
          SkinReference ref = iterator.next();
          if (matcher.matches(ref))
          {
            found = ref;
            break;
          }
        }
      }
      
      return found;
    }
    finally 
    {
      _reposLock.readLock().unlock();
    }
  }

  // javadoc inherited
  @Override
  public ActiveSkinDescriptor getActiveSkin()
  {
    // the active skin is read from disk with the skins
    getSkins();
    _reposLock.readLock().lock();
    try 
    {
      return _activeSkin;
    }
    finally 
    {
      _reposLock.readLock().unlock();
    }
  }
  
  // javadoc inherited
  @Override
  public <F extends SkinRepositoryFeature> F getFeature(
    Class<F> feature
    )
  {
    // Only the monitor feature is supported; the unchecked cast matches because the requested
    // class is exactly MonitorSupportFeature, and a new instance is returned on each call.
    if (MonitorSupportFeature.class.equals(feature)) 
    {
      return (F) new FileMonitorSupportFeature();
    }
    else
    {
      return null;
    }    
  }

  /**
   * Only the flag is reset, without taking the lock; the map keeps its entries until the next read
   * calls _reloadSkinsFromDisk, which clears and refills it.
   */
  public void clear()
  {
    _areSkinsLoaded = false;
  }

  /**
   * @param options the options reflecting the properties the new skin
   * should possess
   * @return the skin reference instance
   * 
   * This method returns a FileSystemSkinReference instance that is backed
   * by the file system in a directory based on the skin-id.
   */
  @Override
  protected SkinReference createSkinImpl(CreateOptions options)
  {
    String family = options.getFamily();
    String version = options.getVersion();
    String extendsSkin = options.getExtendsSkin();
    // The reference is only created here; nothing is written to disk until the skin is saved
    // through __updateSkin.
    return new FileSystemSkinReference(this, family, version, extendsSkin);
  }

  @Override
  protected SkinGuid createSkinGuid(
    SkinReference skinReference
    )
  {
    // The guid records the hash of this repository's location, so validateSkinGuid and
    // __restoreSkinGuid reject guids made by a repository at another path.
    return new FileSkinGuid(_skinReposLocation, skinReference.getId());
  }

  @Override
  protected boolean validateSkinGuid(
    SkinGuid guid
    )
  {
    if (!(guid instanceof FileSkinGuid))
    {
      return false;
    }
    
    FileSkinGuid fsg = (FileSkinGuid)guid;
    // Only the path hash is compared, not the skin id, so any FileSkinGuid made by a repository
    // whose location has the same File hash code passes.
    if (_skinReposLocation.hashCode() != fsg._pathHashCode)
    {
      return false;
    }
    
    return true;
  }

  // javadoc inherited
  @Override
  protected void activateSkin(
    ActiveSkinDescriptor descriptor
    )
  {
    _reposLock.writeLock().lock();
    try 
    {
      // A new descriptor is built from the caller's values rather than keeping the caller's
      // object, and it is written to skin-repository.srm before the lock is released.
      _activeSkin = new ActiveSkinDescriptor(
        descriptor.getSkinId(), 
        descriptor.getSkinFamily(), 
        descriptor.getSkinVersion());
      _saveReposMetadata();
    }
    finally 
    {
      _reposLock.writeLock().unlock();
    }
  }

  /**
   * Rewrites skin-repository.srm with the active skin's id, family and version; with no active
   * skin an empty properties file is written. The write lock is taken again here even when the
   * caller already holds it, which the reentrant lock allows.
   */
  private void _saveReposMetadata()
  {
    FileLock lock = null;
    FileOutputStream fos = null;
    _reposLock.writeLock().lock();
    try 
    {
      File skinMetadata = _getSkinReposMetadataFile();
      fos = new FileOutputStream(skinMetadata);
      // An exclusive file lock keeps another process from reading the file with the shared lock
      // used in _reloadSkinsFromDisk while it is being written.
      lock = fos.getChannel().lock();
      Properties toSave = new Properties();
      if (_activeSkin != null)
      {
        toSave.setProperty(_ACTIVE_SKIN_ID, _activeSkin.getSkinId());
        toSave.setProperty(_ACTIVE_SKIN_FAMILY, _activeSkin.getSkinFamily());
        toSave.setProperty(_ACTIVE_SKIN_VERSION, _activeSkin.getSkinVersion());
      }
      
      toSave.store(fos, null);
    }
    catch(Exception e) 
    {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      // Any failure is logged and rethrown unchecked, so callers see the error rather than a
      // silently unsaved active skin.
      throw new RuntimeException(e);
    }
    finally
    {
      try 
      {
        if (lock != null)
        {
          lock.release();
        } 
      }
      catch(IOException e) 
      {
        // eating this is okay
      }
      try 
      {
        if (fos != null)
        {
          fos.close();
        } 
      }
      catch(IOException e) 
      {
        // eating this is okay
      }
      _reposLock.writeLock().unlock();
    }    
  }
  
  /**
   * Reverses FileSkinGuid.toString. For example "file-repository__ADFSR__12345__ADFSR__ocean_1.0"
   * splits into the prefix, "12345" and "ocean_1.0", and yields a guid only when 12345 equals this
   * repository's path hash.
   */
  SkinGuid __restoreSkinGuid(
    String stringRepresentation
    )
  {
    if (stringRepresentation == null)
    {
      return null;
    } 
    
    // split takes a regular expression, and the delimiter has no special characters, so it matches
    // literally; a skin id containing the delimiter gives more than three parts and returns null.
    String parts[] = stringRepresentation.split(_SKIN_DELIM);
    if (parts.length != 3)
    {
      return null;
    }

    String scheme = parts[0];
    if (!_SKIN_GUID_PREFIX.equals(scheme))
    {
      return null;
    }

    int pathHashCode = -1;
    try 
    {
      pathHashCode = Integer.parseInt(parts[1]);
    }
    catch(NumberFormatException nfe) 
    {
      return null;
    }
    
    if (_skinReposLocation.hashCode() != pathHashCode)
    {
      return null;
    }

    String skinId = parts[2];
    return new FileSkinGuid(_skinReposLocation, skinId);
  }

  /**
   * Called when a skin has been created or modified within the context of the
   * owning repository.
   * 
   * @param skin the new or modified skin.
   */
  boolean __updateSkin(
    FileSystemSkinReference skin,
    SaveOptions             options,
    long                    timestamp
    )
  {
    FileLock lock = null;
    FileOutputStream fos = null;
    _reposLock.writeLock().lock();
    try 
    {
      // Opening the stream creates the skin directory if needed and truncates any previous
      // skin.srm before the new properties are stored.
      fos = _getSkinOutStream(skin);
      lock = fos.getChannel().lock();
      Properties toSave = new Properties();
      // Properties is a Hashtable, so a null id, family, version or extends value makes
      // setProperty throw, and that exception is wrapped and rethrown below.
      toSave.setProperty(_ID, skin.getId());
      toSave.setProperty(_FAMILY, skin.getFamily());
      toSave.setProperty(_VERSION, skin.getVersion());
      toSave.setProperty(_EXTENDS, skin.getExtends());
      toSave.setProperty(_CREATED, String.valueOf(skin.getCreatedTime()));
      // The created time comes from the skin, while last-modified is the timestamp passed by the
      // caller.
      toSave.setProperty(_LAST_MODIFIED, String.valueOf(timestamp));
      toSave.store(fos, null);

      Map<String, String> metadata = null;
      // Appending overlays the new entries on the skin's current metadata; otherwise they replace
      // it. For example, current {a=1, b=2} with options {b=3} gives {a=1, b=3} when appending and
      // {b=3} when not.
      if (options.isMetadataAppended())
      {
        metadata = new HashMap<String, String>(skin.getMetadata());
        metadata.putAll(options.getMetadata());
      }
      else
      {
        metadata = options.getMetadata();
      }
      File skinMetadataFile = __createSkinFile(skin, _SKIN_METADATA_FILE);
      FileOutputStream mdOut = null;
      try 
      {
        mdOut = new FileOutputStream(skinMetadataFile);
        Properties mdProps = new Properties();
        for (Map.Entry<String, String> md : metadata.entrySet())
        {
          mdProps.setProperty(md.getKey(), md.getValue());
        }
        mdProps.store(mdOut, null);
      }
      finally
      {
        try 
        {
          if (mdOut != null)
          {
            mdOut.close();
          } 
        }
        catch(IOException e) 
        {
          // eating this is okay
        }
      }
      
      // CSS from the options replaces the file; when none is given an existing file is kept and a
      // missing one is created empty, so every saved skin has a skin.css.
      File cssFile = __createSkinFile(skin, __SKIN_CSS_FILE);
      InputStream cssIn = ResourceUtils.getStreamForCss(options);
      if (cssIn != null)
      {
        RepositoryUtils.copyCss(skin, cssIn, cssFile);
      }
      // just so that we have some css file
      else if (!cssFile.exists())
      {
        cssFile.createNewFile();
      }

      // we have resources
      URI resources = options.getResourcesUri();
      if (resources != null)
      {
        _saveSkinResources(skin, resources);
      }
      
      // if it is a new skin
      String id = skin.getId();
      // Membership is decided by id, so saving a second reference with an existing id does not
      // replace the stored reference; only the existing entry is marked dirty.
      if (!_skins.containsKey(id))
      {
        _skins.put(id, skin);
        return true;
      }
      else 
      {
        skin.dirty();
      }
    }
    catch(Exception e) 
    {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw new RuntimeException(e);
    }
    finally
    {
      try 
      {
        if (lock != null)
        {
          lock.release();
        } 
      }
      catch(IOException e) 
      {
        // eating this is okay
      }
      try 
      {
        if (fos != null)
        {
          fos.close();
        } 
      }
      catch(IOException e) 
      {
        // eating this is okay
      }
      _reposLock.writeLock().unlock();
    }
    
    return false;
  }

  /**
   * @param family the skin family
   * @param version the skin version
   * @return the provided family and version appended to provide a unique id
   */
  String __composeSkinId(
    String family,
    String version
    )
  {
    // For example, family "ocean" and version "1.0" give "ocean_1.0". Different pairs can give the
    // same id when the family or version contains an underscore, such as "a_b" with "c" and "a"
    // with "b_c".
    return family + "_" + version;
  }

  /**
   * Called when an existing skin has been deleted within the context of the 
   * owning repository.
   * 
   * @param skin deleted existing skin
   */
  void __deleteSkin(
    FileSystemSkinReference skin
    )
  {
    FileLock lock = null;
    _reposLock.writeLock().lock();
    FileOutputStream fos = null;
    try 
    {
      fos = _getSkinOutStream(skin);
      FileChannel fc = fos.getChannel();
      lock = fc.lock();
      // truncate the file, but leave it there.
      fc.truncate(0);
      // delete the metadata file
      ResourceUtils.deleteSubdirectory(__createSkinFile(skin, _SKIN_METADATA_FILE));
      //delete all the other skin files
      ResourceUtils.deleteSubdirectory(__createSkinFile(skin, __SKIN_CSS_FILE));
      ResourceUtils.deleteSubdirectory(__createSkinFile(skin, __SKIN_RESOURCES_DIR));

      // The entry is removed from the map only after the files are deleted, so a failure above
      // leaves the skin listed.
      _skins.remove(skin.getId());
    }
    catch(Exception e) 
    {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw new RuntimeException(e);
    }
    finally
    {
      try 
      {
        if (lock != null)
        {
          lock.release();
        } 
      }
      catch(IOException e) 
      {
        // eating this is okay
      }
      try 
      {
        if (fos != null)
        {
          fos.close();
        } 
      }
      catch(IOException e) 
      {
        // eating this is okay
      }
      _reposLock.writeLock().unlock();
    }
  }

  /**
   * Returns a File instance based on the provided skin reference
   * that points to the specified location within the skin.
   * 
   * @param sr the skin reference
   * @return a File object pointing to the location
   */
  File __createSkinFile(
    SkinReference sr,
    String        location
    )
  {
    // Creating directories here means that even callers that only read a path, such as the delete
    // in __deleteSkin, leave the skin directory in place.
    File skinDir = _getSkinBasePath(sr);
    // create the directory if necesary
    skinDir.mkdirs();
    return new File(skinDir, location);
  }
  
  /**
   * The skin directory is named by the skin id directly under the repository location, with no
   * escaping of the id.
   */
  private File _getSkinBasePath(
    SkinReference sr
    )
  {
    return new File(_skinReposLocation, sr.getId());
  }

  private File _getSkinReposMetadataFile()
  {
     _skinReposLocation.mkdirs();
     return new File(_skinReposLocation, _REPOS_METADATA_FILE);    
  }

  /**
   * Rebuilds the map from disk. It must run with the write lock held, as getSkins and getSkin do,
   * because it clears and refills the shared map and sets the active skin.
   */
  private void _reloadSkinsFromDisk()
  {
    _skins.clear();
    File reposMd = new File(_skinReposLocation, _REPOS_METADATA_FILE);
    if (reposMd.exists())
    {
      FileLock rmLock = null;
      FileInputStream rmFis = null;
      Properties reposProperties;
      try 
      {
        rmFis = new FileInputStream(reposMd);
        // The third argument requests a shared lock, so several readers can hold it at once while
        // a writer holding the exclusive lock in _saveReposMetadata makes them wait.
        rmLock = rmFis.getChannel().lock(0L, Long.MAX_VALUE, true);
        reposProperties = new Properties();
        reposProperties.load(rmFis);

        String activeSkinId = reposProperties.getProperty(_ACTIVE_SKIN_ID);
        String activeSkinFamily = reposProperties.getProperty(_ACTIVE_SKIN_FAMILY);
        String activeSkinVersion = reposProperties.getProperty(_ACTIVE_SKIN_VERSION);
        // The active skin is set only when all three keys are present; otherwise any previously
        // held descriptor is left unchanged. A read failure is only logged, and loading the skins
        // goes on.
        if ((activeSkinId != null)
              && (activeSkinFamily != null)
            && (activeSkinVersion != null))
        {
          _activeSkin = new ActiveSkinDescriptor(activeSkinId, 
                                                     activeSkinFamily, 
                                                     activeSkinVersion);
        }
      }
      catch(Exception e) 
      {
        _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
      finally 
      {
        try 
        {
          if (rmLock != null)
          {
            rmLock.release();
          } 
        }
        catch(IOException e) 
        {
          // consume this
        }
        try 
        {
          if (rmFis != null)
          {
            rmFis.close();
          } 
        }
        catch(IOException e) 
        {
          // consume this
        }
      }
    }
    
    
    // The filter keeps directories only, so skin-repository.srm and other plain files at the root
    // are not treated as skins.
    File[] skinDirs =
      _skinReposLocation.listFiles(_DIR_FILE_FILTER);
    for (File dir : skinDirs)
    {
      // potential skin directory
      File potentialSkinFile = new File(dir, _SKIN_PROPERTIES_FILE);
      // Directories without skin.srm, including those left by a failed save, are ignored.
      if (potentialSkinFile.exists())
      {
        FileLock lock = null;
        FileInputStream fis = null;
        Properties skinProperties = null;
        Properties skinMetadataProperties = null;
        try 
        {
          fis = new FileInputStream(potentialSkinFile);
          // The metadata file below is read without a file lock; only skin.srm is locked.
          lock = fis.getChannel().lock(0L, Long.MAX_VALUE, true);
          skinProperties = new Properties();
          skinProperties.load(fis);

          //now load the skin properties
          File metadataFile = new File(dir, _SKIN_METADATA_FILE);
          if (metadataFile.exists())
          {
            FileInputStream mdIn = null;
            try 
            {
              mdIn = new FileInputStream(metadataFile);
              skinMetadataProperties = new Properties();
              skinMetadataProperties.load(mdIn);
            }
            finally 
            {
              try 
              {
                if (mdIn != null)
                {
                  mdIn.close();
                } 
              }
              catch(IOException e) 
              {
                // eating this is okay
              }
            }
          }
        }
        catch(Exception e) 
        {
          _LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        finally
        {
          try 
          {
            if (lock != null)
            {
              lock.release();
            } 
          }
          catch(IOException e) 
          {
            // eating this is okay
          }
          try 
          {
            if (fis != null)
            {
              fis.close();
            } 
          }
          catch(IOException e) 
          {
            // eating this is okay
          }
        }
        
        // reconstruct the skin properties if possible
        if (skinProperties != null)
        {
          // The map key is the id stored inside skin.srm, not the directory name, though
          // __createSkinFile always writes them to the same name.
          String id = skinProperties.getProperty(_ID);
          // indicates corruption
          if (id == null)
          {
            // A missing id, family, version or extends value drops the whole skin; a truncated
            // file from __deleteSkin ends here because it has no id.
            continue;
          }
          
          String family = skinProperties.getProperty(_FAMILY);
          if (family == null)
          {
            continue;
          }
  
          String version = skinProperties.getProperty(_VERSION);
          if (version == null)
          {
            continue;
          }
          
          String extendsSkin = skinProperties.getProperty(_EXTENDS);
          if (extendsSkin == null)
          {
            continue;
          }
  
          // Timestamps are parsed by RepositoryUtils; a missing created or lastModified value does
          // not cause a skip here.
          long created =
            RepositoryUtils.getTimestampFromString(
              skinProperties.getProperty(_CREATED));
          long lastModified =
            RepositoryUtils.getTimestampFromString(
              skinProperties.getProperty(_LAST_MODIFIED));
  
          Map<String, String> skinMetadata = new HashMap<String, String>();
          if (skinMetadataProperties != null)
          {
            for (String s : skinMetadataProperties.stringPropertyNames())
            {
              skinMetadata.put(s, skinMetadataProperties.getProperty(s));
            }
          }
          
          FileSystemSkinReference ref = 
            new FileSystemSkinReference(
              this,
              id, 
              family, 
              version,
              extendsSkin,
              created,
              lastModified,
              skinMetadata);
          _skins.put(id, ref);
        }
      }
    }
    
    // The flag is set even when some directories failed to load, so broken skins are not retried
    // until clear is called.
    _areSkinsLoaded = true;
  }

  /**
   * FileOutputStream truncates an existing skin.srm on open, so the caller must write the full
   * properties afterwards.
   */
  private FileOutputStream _getSkinOutStream(
    SkinReference sr
    )
    throws FileNotFoundException
  {
    File skinFile = __createSkinFile(sr, _SKIN_PROPERTIES_FILE);
    return new FileOutputStream(skinFile);
  }

  /**
   * Copies resources into the skin's resources directory. Archives given by jar or zip URLs, or
   * file URLs whose name ends in zip or jar, are unzipped; a file URL to a directory is copied;
   * any other file URL throws IOException and any other protocol throws IllegalStateException.
   */
  private void _saveSkinResources(
    SkinReference skin, 
    URI           resources
    ) 
    throws IOException
  {
    URL resourceUrl = resources.toURL();
    String protocol = resourceUrl.getProtocol();
    File resourcesDir = __createSkinFile(skin, __SKIN_RESOURCES_DIR);
    if ("jar".equals(protocol) || "zip".equals(protocol))
    {
      ZipInputStream zipIn = new ZipInputStream(resourceUrl.openStream());
      ResourceUtils.unzipToDir(zipIn, resourcesDir);
    }
    else if ("file".equals(protocol))
    {
      File root = new File(resources);
      String name = root.getName();
      // The check is on the name's last letters, not on an extension, so "backup.jar" and a name
      // such as "myzip" are both read as archives.
      if (name.endsWith("zip") || name.endsWith("jar"))
      {
        // treat it as archive
        ZipInputStream zipIn = new ZipInputStream(resourceUrl.openStream());
        ResourceUtils.unzipToDir(zipIn, resourcesDir);
      }
      else if(root.exists() && root.isDirectory())
      {
        ResourceUtils.copyDirectory(root, resourcesDir);
      }
      else
      {
        throw new IOException("File based URI was not a directory.");
      }
    }
    else
    {
      throw new IllegalStateException(
        "Resource URI is not a directory reference, or a zip/jar file.");
    }

  }
  
  /**
   * An inner class, so it reads the enclosing repository's location and skins; it exposes each
   * skin's directory path and a "paths" command to the monitor.
   */
  private final class FileMonitorSupportFeature
    extends MonitorSupportFeature
  {
    private FileMonitorSupportFeature()
    {
      super();
    }

    @Override
    public String getType()
    {
      return RepositoryConstants.REPOS_TYPE_FILE;
    }

    @Override
    public String getDescription()
    {
      return "File skin repository located at " + _skinReposLocation;
    }

    // javadoc inherited
    @Override
    public Map<String, String> getAdditionalSkinReferenceProperties(
      SkinReference reference
      )
    {
      // References from other implementations get no extra properties, since they have no
      // directory in this repository.
      if (!FileSystemSkinReference.class.isAssignableFrom(reference.getClass()))
      {
        return Collections.emptyMap();
      }
      
      FileSystemSkinReference fsr = (FileSystemSkinReference)reference;
      File basePath = FileSystemSkinRepository.this._getSkinBasePath(fsr);
      
      return Collections.singletonMap("path", basePath.getAbsolutePath());
    }

    // javadoc inherited
    @Override
    public List<? extends Monitor.MonitorCommand> getAdditionalCommands()
    {
      return _commands;
    }

    // javadoc inherited
    @Override
    public <T extends Serializable> Monitor.MonitorCommandResult<T> runCommand(
      Monitor.MonitorCommand<T> command,
      Map<Monitor.MonitorCommandParameter, String> params
      )
    {
      // Only PathsMonitorCommand is handled; any other command returns null.
      if (PathsMonitorCommand.class.isAssignableFrom(command.getClass()))
      {
        Collection<SkinReference> skins = 
          FileSystemSkinRepository.this.getSkins();
        if (skins.isEmpty())
        {
          return new Monitor.MonitorCommandResult<T>(
            "No skins are currently located in the skin repository.", false);
        }
        HashMap<String,String> result = new HashMap<String,String>();
        for (SkinReference sr : skins)
        {
          // The cast holds because the map is filled only in _reloadSkinsFromDisk and
          // __updateSkin, both of which store FileSystemSkinReference instances.
          FileSystemSkinReference fsr = (FileSystemSkinReference)sr;
          result.put(sr.getId(), 
                     FileSystemSkinRepository.this._getSkinBasePath(fsr).getAbsolutePath());
        }

        StringBuilder resultStr = new StringBuilder();
        resultStr.append("Skins within the repository:\n\n");
        for (Map.Entry<String,String> e : result.entrySet())
        {
          String skinId = e.getKey();
          String path = e.getValue();
          // Ids are left-aligned and padded to 20 characters so the paths line up; longer ids push
          // their path to the right.
          resultStr.append(String.format("%-20s : %s\n", skinId, path));
        }
        // The result carries the id-to-path map as its value and the formatted text as its
        // message; the cast to T matches because this command is declared with
        // HashMap<String,String>.
        return new Monitor.MonitorCommandResult<T>((T)result, resultStr.toString());
      }
      
      return null;
    }

    private final List<? extends Monitor.MonitorCommand> _commands = 
      Collections.singletonList(new PathsMonitorCommand());
    
  }

  private static class PathsMonitorCommand  
    extends Monitor.MonitorCommand<HashMap<String,String>>
  {
    protected PathsMonitorCommand()
    {
      super("paths", "Lists all skins in the repository along with their file paths.");
    }
  }

  /**
   * Identifies a skin by id plus the hash code of the repository location, so guids from
   * repositories at different paths compare unequal even for the same skin id.
   */
  static final class FileSkinGuid
    extends SkinGuid
  {
    private final int _pathHashCode;

    private FileSkinGuid(
      File    path,
      String    skinId
      )
    {
      super(skinId);
      _pathHashCode = path.hashCode();
    }

    @Override
    public boolean matches(SkinGuid id)
    {
      // The cast relies on super.matches having already returned true only for a compatible guid;
      // the && stops evaluation before the cast otherwise.
      return super.matches(id) && (_pathHashCode == ((FileSkinGuid)id)._pathHashCode);
    }

    @Override
    public boolean equals(Object o)
    {
      if ((o == null) || !(this.getClass().equals(o.getClass())))
      {
        return false;
      }
      
      FileSkinGuid other = (FileSkinGuid) o;
      
      // wildcards do not equal each other
      if (other.isWildcard() || this.isWildcard())
      {
        // Two wildcard guids are never equal, even to themselves, though matches may still accept
        // them.
        return false;
      }
      
      return matches(other);
    }
    
    @Override
    public int hashCode()
    {
      // For example, a skin id with hash 10 and a path hash of 3 gives 10*7 + 3*11 = 103.
      return (getSkinId().hashCode() * 7) + (_pathHashCode * 11);
    }

    @Override
    public String toString()
    {
      // The format is prefix, delimiter, path hash, delimiter, skin id, which __restoreSkinGuid
      // parses back.
      return _SKIN_GUID_PREFIX + _SKIN_DELIM + _pathHashCode + _SKIN_DELIM +
             getSkinId();
    }
  }
  
  /**
   * Volatile so that readers see clear's reset without holding the lock.
   */
  private volatile boolean _areSkinsLoaded;
  /**
   * Keyed by skin id; guarded by _reposLock except in the map reads of getSkin and getSkins, which
   * hold the read half.
   */
  private final HashMap<String, SkinReference> _skins;
  private final ReentrantReadWriteLock _reposLock;
  private final File _skinReposLocation;
  /**
   * Loaded from skin-repository.srm during reload and replaced by activateSkin; stays null until
   * one of them sets it.
   */
  private ActiveSkinDescriptor _activeSkin;

  private static final String _ID = "id";
  private static final String _FAMILY = "family";
  private static final String _VERSION = "version";
  private static final String _EXTENDS = "extends";
  private static final String _CREATED = "created";
  private static final String _LAST_MODIFIED = "lastModified";
  
  private static final String _ACTIVE_SKIN_ID = "activeSkinId";
  private static final String _ACTIVE_SKIN_FAMILY = "activeSkinFamily";
  private static final String _ACTIVE_SKIN_VERSION = "activeSkinVersion";

  private static final String _SKIN_PROPERTIES_FILE = "skin.srm";
  private static final String _SKIN_METADATA_FILE = "skin-metadata.srm";
  
  private static final String _REPOS_METADATA_FILE = "skin-repository.srm";

  private static final String _SKIN_GUID_PREFIX = "file-repository";
  private static final String _SKIN_DELIM = "__ADFSR__";

  static final String __SKIN_CSS_FILE = "skin.css";

  static final String __SKIN_RESOURCES_DIR = "resources";

  private static final FileFilter _DIR_FILE_FILTER =
    new FileFilter() 
    {
      public boolean accept(
        File f 
        )
      {
        if (!f.isDirectory())
        {
          return false;
        }
        return true;
      }
    };

  private static final Logger _LOGGER = 
    Logger.getLogger(FileSystemSkinRepository.class.getName());
  
  {
    _areSkinsLoaded = false;
    _skins = new HashMap<String, SkinReference>();
    _reposLock = new ReentrantReadWriteLock();
    _activeSkin = null;
  }

}
