package oracle.adfinternal.view.rich.skin.repository.mds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.adf.view.rich.skin.repository.CreateOptions;
import oracle.adf.view.rich.skin.repository.SaveOptions;
import oracle.adf.view.rich.skin.repository.SkinGuid;
import oracle.adf.view.rich.skin.repository.SkinMatcher;
import oracle.adf.view.rich.skin.repository.SkinReference;
import oracle.adf.view.rich.skin.repository.SkinRepository;
import oracle.adf.view.rich.skin.repository.event.SkinReferenceEvent;
import oracle.adf.view.rich.skin.repository.monitor.Monitor;
import oracle.adf.view.rich.skin.repository.monitor.MonitorSupportFeature;
import oracle.adf.view.rich.skin.repository.utils.ResourceUtils;
import oracle.adfinternal.view.rich.skin.repository.RepositoryConstants;
import oracle.adfinternal.view.rich.skin.repository.RepositoryUtils;
import oracle.mds.change.ChangeType;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MetadataNotFoundException;
import oracle.mds.core.StreamedObject;
import oracle.mds.naming.MOName;
import oracle.mds.query.Condition;
import oracle.mds.query.ConditionFactory;
import oracle.mds.query.MOQuery;
import oracle.mds.query.MOResult;
import oracle.mds.query.QueryFactory;

/**
 * MDS implementation of the {@link SkinRepository}.
 * 
 */
public class MDSSkinRepository
  extends SkinRepository
{
  /**
   * Returns a read-only collection of all of the skin references available on 
   * this {@link SkinRepository}.
   * 
   * @return A read-only collection of all of the skin references available on 
   * this {@link SkinRepository}.
   */
  @Override
  public Collection<SkinReference> getSkins()
  {
    // A ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the read lock is
    // released before the write lock is taken, and taken again before the write lock is released.
    // This downgrade means the thread never holds neither lock between loading and reading _skins.
    _reposLock.readLock().lock();

    try
    {
      if ( !_areSkinsLoaded )
      {
        _reposLock.readLock().unlock();
        _reposLock.writeLock().lock();

        try
        {
          // Unlike getSkin and getActiveSkin, this call is made without rechecking _areSkinsLoaded
          // after the write lock is acquired.
          _reloadSkins();
        }
        finally
        {
          _reposLock.readLock().lock();
          _reposLock.writeLock().unlock();
        }
      }

      ArrayList<SkinReference> liveSkins = new ArrayList<SkinReference>();

      // Deleted skins stay in _skins as tombstones so their reference version survives an
      // undelete. Every reader must filter them out, as done here.
      for (MDSSkinReference skin : _skins.values())
      {
        if (!skin.__isDeleted())
        {
          liveSkins.add(skin);
        }
      }

      // The list is a fresh copy, so later changes to _skins under the write lock do not show
      // through the returned view.
      return Collections.unmodifiableCollection(liveSkins);
    }
    finally
    {
      _reposLock.readLock().unlock();
    }
  }

  /**
   * Returns a {@link SkinReference} that matches the indicate 
   * {@link SkinMatcher}.
   * 
   * @param matcher The {@link SkinMatcher} that {@link SkinReference} should match.
   * 
   * @return A {@link SkinReference} that matches the indicate 
   * {@link SkinMatcher}.
   */
  @Override
  public SkinReference getSkin(SkinMatcher matcher)
  {
    _reposLock.readLock().lock();

    try
    {
      if ( !_areSkinsLoaded )
      {
        _reposLock.readLock().unlock();
        _reposLock.writeLock().lock();

        try
        {
          // check again since another thread could've acquired the write lock 
          // before us and also done the loading; we need to recheck because 
          // there will be one extra pass through after we're done calling 
          // loadSkins below.
          if ( !_areSkinsLoaded )
            _reloadSkins();
        }
        finally
        {
          _reposLock.readLock().lock();
          _reposLock.writeLock().unlock();
        }
      }

      // A skin ID takes precedence. Family and version are used only when both are present and no
      // ID was given.
      MDSSkinReference found = null;

      // in case we're had an ID and family/version passed in, get the ID
      String skinId = matcher.getId();

      if (skinId == null)
      {
        String skinFamily = matcher.getFamily();
        String skinVersion = matcher.getVersion();

        if (skinFamily != null && skinVersion != null)
        {
          // For example, family "mySkin" and version "v2" give the ID "mySkin_v2", the same key
          // under which __updateSkin stores the skin.
          skinId = __composeSkinId(skinFamily, skinVersion);
        }
      }

      if (skinId != null)
      {
        found = _skins.get(skinId);

        // An ID that is not in _skins returns null at once, without falling back to a scan with
        // the matcher.
        if (found == null)
          return null;
      }

      if (found != null)
      {
        // A direct hit must still pass every other criterion of the matcher. A tombstoned skin is
        // reported as absent.
        return matcher.matches(found) && !found.__isDeleted() ? found : null;
      }

      // we only get here if skin ID wasn't set
      for (MDSSkinReference ref : _skins.values())
      {
        if (ref.__isDeleted())
          continue;

        if (matcher.matches(ref))
        {
          found = ref;
          break;
        }
      }

      return found;
    }
    finally
    {
      _reposLock.readLock().unlock();
    }
  }

  /**
   * Returns the currently active skin designation for this {@link
   * SkinRepository}.
   * 
   * @return The currently active skin designation for this {@link
   * SkinRepository}.
   */
  @Override
  public ActiveSkinDescriptor getActiveSkin()
  {
    _reposLock.readLock().lock();

    try
    {
      if ( !_areSkinsLoaded )
      {
        _reposLock.readLock().unlock();
        _reposLock.writeLock().lock();

        try
        {
          // check again since another thread could've acquired the write lock 
          // before us and also done the loading; we need to recheck because 
          // there will be one extra pass through after we're done calling 
          // loadSkins below.
          if ( !_areSkinsLoaded )
            _reloadSkins();
        }
        finally
        {
          _reposLock.readLock().lock();
          _reposLock.writeLock().unlock();
        }
      }

      // This stays null until repository metadata holding all three active-skin keys has been
      // read, or until activateSkin is called.
      return _activeSkin;
    }
    finally
    {
      _reposLock.readLock().unlock();
    }
  }

  /**
   * Accessor for the {@link SkinRepositoryFeature} registered for this {@link SkinRepository}, if 
   * one exists for the indicated Class.
   * 
   * @see SkinRepositoryFeature
   * 
   * @param feature The feature Class type to find the instance of.
   * 
   * @return The {@link SkinRepositoryFeature} requested if available, <code>null</code> otherwise.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <F extends SkinRepositoryFeature> F getFeature(Class<F> feature)
  {
    if (MonitorSupportFeature.class.equals(feature))
      return (F) new MDSMonitorSupportFeature();

    return null;
  }


  /**
   * Returns the sandbox id for skins that are tracked by this 
   * {@link MDSSkinRepository}.
   * 
   * @return The sandbox id for skins that are tracked by this 
   * {@link MDSSkinRepository}.
   */
  public String getSandbox()
  {
    return _sandbox;
  }

  /**
   * Creates a skin on this {@link SkinRepository} with the properties given
   * by the {@link CreateOptions} argument.
   * 
   * @param options The {@link CreateOptions} for this creation request.
   * 
   * @return The {@link SkinReference} for the created skin.
   */
  @Override
  protected SkinReference createSkinImpl(CreateOptions options)
  {
    String family = options.getFamily();
    String version = options.getVersion();
    String extendsSkin = options.getExtendsSkin();

    // This only builds the reference. Nothing in this method touches _skins or MDS.
    return new MDSSkinReference(this, family, version, extendsSkin);
  }

  /**
   * Returns a unique identifier for the skin referenced by the indicated
   * {@link SkinReference} on this {@link SkinRepository}.
   * 
   * @param skinReference The skin reference for the skin that a {@link 
   * SkinGuid} should be generated for.
   * 
   * @return An identifier for the indicated skin.
   */
  @Override
  protected SkinGuid createSkinGuid(SkinReference skinReference)
  {
    return new MDSSkinGuid(skinReference.getId(), _getMdsGuid(), _sandbox);
  }

  /**
   * Validates the {@link SkinGuid} generated for this {@link SkinRepository}
   * to determine if it refers to a skin that is part of this repository.
   * 
   * @param guid The skin guid to validate.
   * 
   * @return <code>true</code> if the skin guid is valid for this {@link
   * SkinRepository}, <code>false</code> otherwise.
   */
  @Override
  protected boolean validateSkinGuid(SkinGuid guid)
  {
    if (!(guid instanceof MDSSkinGuid))
      return false;

    // sandboxes must match (or both be null, if that's possible)
    MDSSkinGuid mdsSg = (MDSSkinGuid) guid;
    // The guid holds the sandbox name after the space-to-"-" transformation done in the
    // MDSSkinGuid constructor. The raw sandbox is compared first, and the transformed one is
    // compared only when the raw name contains a space.
    String guidSandbox = mdsSg._sandbox;
    
    if ((_sandbox == null && guidSandbox == null) ||
        (_sandbox != null && _sandbox.equals(guidSandbox)))
    {
      return true;
    }
    else if (_sandbox != null && _sandbox.indexOf(" ") > -1)
    {
      // the guid holds the sandbox name with spaces replaced by "-", so
      // apply the same transformation before comparing.
      String transformedSandbox = _sandbox.trim().replace(" ", "-");
      
      if (transformedSandbox.equals(guidSandbox))
        return true;
      else  
        return false;
    }

    return false;
  }
  
  /////////////////////
  //                 //
  // Package Methods //
  //                 //
  /////////////////////

  MDSSkinRepository(
    MDSSkinRepositoryProvider srp, 
    String mdsRoot, 
    String sandbox, 
    File workDirectory)
  {
    super(srp);
    _skinReposProvider = srp;
    // The trailing '/' lets relative paths be appended directly. For example, root "/skins" and
    // path "abc/skin.srm" give "/skins/abc/skin.srm". It also changes the value that _getMdsGuid
    // hashes.
    _mdsSkinRoot = mdsRoot + '/';
    _sandbox = sandbox;
    _skinningWorkDirectory = workDirectory;
  }


  /**
   * This is the key of _skins and the MDS folder name of the skin, so changing the format orphans
   * skins already stored.
   */
  String __composeSkinId(String family, String version)
  {
    return family + '_' + version;
  }
  
  /**
   * Updates the indicated skin using the options in the indicated {@link
   * SaveOptions}.
   * 
   * @param skin The skin to be updated.
   * @param options The {@link SaveOptions} to use when performing this skin
   * update.
   * @param timestamp The timestamp for this update operation.
   */
  boolean __updateSkin(MDSSkinReference skin, SaveOptions options, long timestamp)
  {
    _reposLock.writeLock().lock();
    MDSSession session = _getMDSSession();

    try
    {
      InputStream md = null;

      // we may need to get our metadata before in case we're doing a 
      // "append only" approach without making a copy first
      Map<String, String> metadata = null;

      // In append mode the existing metadata is copied first, then the new entries overwrite keys
      // that share a name. Otherwise the new map replaces the metadata completely.
      if (options.isMetadataAppended())
      {
        metadata = new HashMap<String, String>(skin.getMetadata());
        metadata.putAll(options.getMetadata());
      }
      else
      {
        metadata = options.getMetadata();
      }

      try
      {
        md = RepositoryUtils.convertToStream(metadata);
        _saveToMDS(session, skin.getId() + "/" + _SKIN_EXT_METADATA_FILE, md);
      }
      finally
      {
        if (md != null)
          md.close();
      }

      String cssLocationInMds = skin.getId() + "/" + __SKIN_CSS_FILE;
      // With no CSS supplied, the existing MDS CSS is left untouched. An empty one is created only
      // if none exists, so __importLocal always finds a CSS entry.
      InputStream cssIn = ResourceUtils.getStreamForCss(options);

      if (cssIn != null)
      {
        // place the data in a local file
        File tempCssFile = RepositoryUtils.generateRandomTempFile();

        // The CSS is staged in a temp file so copyCss can work on the stream before upload. The
        // temp file is deleted even if the upload fails.
        RepositoryUtils.copyCss(skin, cssIn, tempCssFile);

        InputStream cssIs = new FileInputStream(tempCssFile);

        try
        {
          _saveToMDS(session, cssLocationInMds, cssIs);
        }
        finally
        {
          if (cssIs != null)
            cssIs.close();

          tempCssFile.delete();
        }
      }
      else
      {
        // ensure that an entry exists in the MDS metadata repository.
        InputStream throwAway = _readFromMDS(session, cssLocationInMds, true);
        // _readFromMDS is called only for its create side effect. The returned in-memory stream
        // just needs closing.
        throwAway.close();
      }

      // get the resources zipfile, and copy to MDS
      URI resources = options.getResourcesUri();

      if (resources != null)
      {
        _saveSkinResources(skin, resources);
      }

      // flush all the changes up to MDS
      _flushChanges(session);

      // now go ahead and save our skin to MDS
      HashMap<String, String> skinDefinition = new HashMap<String, String>();

      skinDefinition.put(_ID, skin.getId());
      skinDefinition.put(_FAMILY, skin.getFamily());
      skinDefinition.put(_VERSION, skin.getVersion());
      skinDefinition.put(_EXTENDS, skin.getExtends());

      skinDefinition.put(_CREATED, String.valueOf(skin.getCreatedTime()));
      skinDefinition.put(_LAST_MODIFIED, String.valueOf(timestamp));
      skinDefinition.put(_IS_DELETED, Boolean.FALSE.toString());

      String id = skin.getId();
      MDSSkinReference cachedSkin = _skins.get(id);

      // A tombstoned entry is replaced by the new reference. The new reference takes a reference
      // version above the tombstone's, so revision numbers never go back and cache directory names
      // stay distinct.
      if (cachedSkin != null)
      {
        // this means we'd marked this skin as deleted...since we're 
        // undeleting it, we have to do do some house-cleaning, fist by 
        // making sure the version is what's expected
        if (cachedSkin.__isDeleted())
        {
          _skins.put(id, skin);

          if (cachedSkin.__getReferenceVersion() > skin.__getReferenceVersion())
          {
            skin.__setReferenceVersion(cachedSkin.__incrementReferenceVersion());
          }
        }
      }
      
      int revision = skin.__incrementReferenceVersion();
      // The persisted revision is one more than the value returned by the increment. Keep this in
      // step with __deleteSkin, because _isNewerRevision compares it against in-memory reference
      // versions on other JVMs.
      skinDefinition.put(_REVISION, "" + (revision + 1));

      InputStream contents = RepositoryUtils.convertToStream(skinDefinition);

      try
      {
        _saveToMDS(session, skin.getId() + "/" + __SKIN_METADATA_FILE, contents);
      }
      finally
      {
        if (contents != null)
          contents.close();
      }

      // A brand-new skin needs no cache cleanup and no dirty notice. It is registered only after
      // its definition is saved.
      if (cachedSkin == null)
      {
        _skins.put(id, skin);
        return true;
      }
      else
      {
        // delete the old cache dir first
        File cacheDir = _getSkinCacheDirectory(skin, revision);

        if (cacheDir.exists())
        {
          ResourceUtils.deleteSubdirectory(cacheDir);
        }

        boolean isDeleted = cachedSkin.__isDeleted();

        if (!isDeleted)
        {
          // don't dirty if we've undeleted the skin, so the caller can know it.
          skin.dirty();
        }

        skin.__setDeleted(false);
        return isDeleted;
      }
    }
    catch (Exception e)
    {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw new RuntimeException(e);
    }
    finally
    {
      _reposLock.writeLock().unlock();
    }
  }
  
  /**
   * Deletes the indicated skin from the skin repository, removing all data 
   * associated with that skin from the repository, and rendering that {@link
   * SkinReference} invalidated.
   * 
   * @param skin The skin reference to be deleted.
   */
  void __deleteSkin(MDSSkinReference skin)
  {
    // The timestamp is taken before the lock, so under contention it can be earlier than the
    // moment the tombstone is written.
    long timestamp = System.currentTimeMillis();

    _reposLock.writeLock().lock();
    MDSSession session = _getMDSSession();

    try
    {
      // The IllegalStateException is caught below and reaches the caller wrapped in a
      // RuntimeException.
      if ( !_skins.containsKey(skin.getId()) )
        throw new IllegalStateException("Skin does not exist in repository.");

      // delete the local cache dir first
      File cacheDir = __getSkinCacheDirectory(skin);

      if (cacheDir.exists())
      {
        ResourceUtils.deleteSubdirectory(cacheDir);
      }

      // now go delete the skin in MDS
      HashMap<String, String> skinDefinition = new HashMap<String, String>();

      skinDefinition.put(_ID, skin.getId());
      skinDefinition.put(_FAMILY, skin.getFamily());
      skinDefinition.put(_VERSION, skin.getVersion());
      skinDefinition.put(_EXTENDS, skin.getExtends());

      skinDefinition.put(_CREATED, String.valueOf(skin.getCreatedTime()));
      skinDefinition.put(_LAST_MODIFIED, String.valueOf(timestamp));
      skinDefinition.put(_IS_DELETED, Boolean.TRUE.toString());

      int revision = skin.__incrementReferenceVersion();
      skinDefinition.put(_REVISION, "" + (revision + 1));

      InputStream contents = RepositoryUtils.convertToStream(skinDefinition);

      try
      {
        _saveToMDS(session, skin.getId() + "/" + __SKIN_METADATA_FILE, contents);
      }
      finally
      {
        if (contents != null)
          contents.close();
      }

      // The in-memory flags change only after the tombstone has been saved. A failed save leaves
      // the skin live locally.
      skin.__setDeleted(true);
      skin.__setLastModifiedTime(timestamp);
      _flushChanges(session);
    }
    catch (Exception e)
    {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw new RuntimeException(e);
    }
    finally
    {
      _reposLock.writeLock().unlock();
    }
  }
  
  // Reloads the skins from mds; this way the skins from this version of the 
  // skin repository will be synchronized with what's the the current active 
  // skin repository in memory
  private void _reloadSkins()
  {
    MDSSession session = _getMDSSession();

    // get repository metadata
    InputStream reposMdIs = _readFromMDS(session, __REPOS_METADATA_FILE, false);

    // Repository metadata is optional. When no revision is stored, timestamp and active skin are
    // ignored. When a revision is stored, a timestamp must be stored too, otherwise Long.parseLong
    // throws.
    if (reposMdIs != null)
    {
      Map<String, String> reposProperties = null;

      try
      {
        reposProperties = RepositoryUtils.retrieveAsMap(reposMdIs);

        String revisionStr = reposProperties.get(_REVISION);

        if (revisionStr != null)
        {
          int reposMetadataRevision = Integer.parseInt(revisionStr);
          _reposRevision.set(reposMetadataRevision);

          String reposTimestampStr = reposProperties.get(_TIMESTAMP);
          long reposTimestamp = Long.parseLong(reposTimestampStr);
          _reposTimestamp.set(reposTimestamp);

          String activeSkinId = reposProperties.get(_ACTIVE_SKIN_ID);
          String activeSkinFamily = reposProperties.get(_ACTIVE_SKIN_FAMILY);
          String activeSkinVersion = reposProperties.get(_ACTIVE_SKIN_VERSION);

          if (activeSkinId != null && activeSkinFamily != null && activeSkinVersion != null)
          {
            _activeSkin = new ActiveSkinDescriptor(activeSkinId, activeSkinFamily, activeSkinVersion);
          }
        }
      }
      catch (IOException e)
      {
        _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
      finally
      {
        try
        {
          if (reposMdIs != null)
            reposMdIs.close();
        }
        catch (IOException e)
        {
        }
      }
    }

    // Query from mds to get the skin directories (metadata files)
    Condition skinMetadataFilesCondition =
        ConditionFactory.createNameCondition(_mdsSkinRoot, __SKIN_METADATA_FILE, true);

    MOQuery q = QueryFactory.createMOQuery(session, skinMetadataFilesCondition);
    Iterator<MOResult> results = q.execute();
    // All names are collected and the query is closed before any skin file is read, so the query
    // is not left open while further MDS reads run on the same session.
    ArrayList<MOName> metadataNames = null;

    try
    {
      while (results.hasNext())
      {
        MOResult result = results.next();

        if (metadataNames == null)
        {
          // only create a collection when we have a result (so that we don't
          // do extraneous allocations)
          metadataNames = new ArrayList<MOName>();
        }

        metadataNames.add(result.getMOName());
      }
    }
    finally
    {
      q.close();
    }

    if (metadataNames != null)
    {
      for (MOName skinMoName : metadataNames)
      {
        Map<String, String> skinMd = _readSkinMetadataFromMds(session, skinMoName);

        if (skinMd != null)
        {
          _readAndLoadSkinFromMds(session, skinMd);
        }
      }
    }

    // The flag is set only after a full load. If anything above throws, the next accessor tries
    // the load again.
    _areSkinsLoaded = true;
  }
  
  private Map<String, String> _readSkinMetadataFromMds(MDSSession session, MOName moName)
  {
    // moName is the full path of the mds file, including the repos name; need to snip it
    String path = moName.getAbsoluteName();

    // MO names outside this repository's root are ignored. The prefix is removed because
    // _readFromMDS adds it back. For example, "/skins/abc/skin.srm" with root "/skins/" becomes
    // "abc/skin.srm".
    if (!path.startsWith(_mdsSkinRoot))
      return null;

    path = path.substring(_mdsSkinRoot.length());

    InputStream skinIs = _readFromMDS(session, path, false);

    if (skinIs == null)
      return null;

    Map<String, String> skinProperties = null;

    try
    {
      skinProperties = RepositoryUtils.retrieveAsMap(skinIs);
    }
    catch (IOException e)
    {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }
    finally
    {
      try
      {
        if (skinIs != null)
          skinIs.close();
      }
      catch (IOException e)
      {
      }
    }

    return skinProperties;
  }

  private MDSSkinReference _readAndLoadSkinFromMds(MDSSession session, Map<String, String> skinProperties)
  {
    // A skin is skipped when any of id, family, version, extends or revision is missing. Extends
    // is required here even though it is read from the same map as the others.
    if (skinProperties == null)
      return null;

    String id = skinProperties.get(_ID);

    if (id == null)
      return null;

    String family = skinProperties.get(_FAMILY);

    if (family == null)
      return null;

    String version = skinProperties.get(_VERSION);

    if (version == null)
      return null;

    String extendsSkin = skinProperties.get(_EXTENDS);

    if (extendsSkin == null)
      return null;

    String revisionStr = skinProperties.get(_REVISION);

    if (revisionStr == null)
      return null;

    // A non-numeric revision throws NumberFormatException, which aborts the caller's loop or
    // handler.
    int revision = Integer.parseInt(revisionStr);

    long created = RepositoryUtils.getTimestampFromString(skinProperties.get(_CREATED));
    long lastModified = RepositoryUtils.getTimestampFromString(skinProperties.get(_LAST_MODIFIED));
    HashMap<String, String> metadata = new HashMap<String, String>();
    // The extended metadata file is optional. If it is missing or cannot be read, the skin loads
    // with empty metadata.
    InputStream mdIs = _readFromMDS(session, id + "/" + _SKIN_EXT_METADATA_FILE, false);

    if (mdIs != null)
    {
      Map<String, String> mdRawMap = null;

      try
      {
        mdRawMap = RepositoryUtils.retrieveAsMap(mdIs);
      }
      catch (IOException e)
      {
        _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
      finally
      {
        try
        {
          if (mdIs != null)
            mdIs.close();
        }
        catch (IOException e)
        {
        }
      }

      if (mdRawMap != null)
      {
        for (Map.Entry<String, String> e : mdRawMap.entrySet())
          metadata.put(e.getKey(), e.getValue());
      }
    }

    MDSSkinReference ref = new MDSSkinReference(this, id, family, version, extendsSkin, created, lastModified, metadata,
      revision);

    boolean isDeleted = Boolean.parseBoolean(skinProperties.get(_IS_DELETED));
    ref.__setDeleted(isDeleted);

    // This replaces any existing entry with the same ID, including one that callers may still be
    // holding.
    _skins.put(ref.getId(), ref);

    return ref;
  }

  private void _saveSkinResources(MDSSkinReference skin, URI resources)
    throws
      IOException
  {
    // The resources are normalized into a temp directory and then zipped again, so MDS always
    // holds a single zip whatever form was supplied.
    URL resourceUrl = resources.toURL();
    String protocol = resourceUrl.getProtocol();
    File tempResourcesDir = RepositoryUtils.generateRandomTempFile();
    tempResourcesDir.mkdir();

    File tempResourcesZip = null;

    try
    {
      if ("jar".equals(protocol) || "zip".equals(protocol))
      {
        // unzip it to a local folder
        ZipInputStream zipIn = new ZipInputStream(resourceUrl.openStream());

        // unzip the archive to a temp directory so we can upload it later
        ResourceUtils.unzipToDir(zipIn, tempResourcesDir);
      }
      else
        if ("file".equals(protocol))
        {
          // file URI, check to see if we have a zip file or an uncompressed directory.
          File root = new File(resources);
          String name = root.getName();

          // This matches on the name ending only, without a dot. For example, "foo.zip" and
          // "foozip" are both opened as archives.
          if (name.endsWith("zip") || name.endsWith("jar"))
          {
            ZipInputStream zipIn = new ZipInputStream(resourceUrl.openStream());

            // unzip the archive to a temp directory so we can upload it later
            ResourceUtils.unzipToDir(zipIn, tempResourcesDir);
          }
          else
          {
            if (root.exists() && root.isDirectory())
            {
              // already uncompressed, so just copy it to the temp directory
              ResourceUtils.copyDirectory(root, tempResourcesDir);
            }
            else
            {
              // oops, not a directory or zip file...this is bad!
              throw new IOException("File based URI was not a directory.");
            }
          }
        }
        else
        {
          // Protocols other than jar, zip and file are rejected. The finally block still removes
          // the temp directory.
          throw new IllegalStateException(
            "Resource URI is not a directory reference, or a zip/jar file.");
        }

      // zip the local directory
      tempResourcesZip = RepositoryUtils.generateRandomTempFile();
      ZipOutputStream zip = null;

      try
      {
        zip = new ZipOutputStream(new FileOutputStream(tempResourcesZip));
        ResourceUtils.zipDirectory(tempResourcesDir, zip);
        zip.finish();
      }
      finally
      {
        if (zip != null)
          try
          {
            zip.close();
          }
          catch (IOException e)
          {
          }
      }

      // now copy to MDS using binary streamed object
      MDSSession session = _getMDSSession();
      String resourcesPath = skin.getId() + "/" + __SKIN_RESOURCES_FILE;
      FileInputStream tempZipIn = null;

      try
      {
        tempZipIn = new FileInputStream(tempResourcesZip);
        _saveToMDS(session, resourcesPath, tempZipIn);
      }
      finally
      {
        if (tempZipIn != null)
          try
          {
            tempZipIn.close();
          }
          catch (IOException e)
          {
          }
      }
    }
    finally
    {
      // clean up!
      ResourceUtils.deleteSubdirectory(tempResourcesDir);
      if (tempResourcesZip != null)
        tempResourcesZip.delete();
    }
  }

  /**
   * Every save flushes and resets the session. The contents stream is consumed by setContents or
   * by createStreamedObject, never by both. When the object is not found, the lookup throws before
   * setContents reads the stream, so the stream is still unread when the object is created.
   */
  private StreamedObject _saveToMDS(MDSSession session, String path, InputStream contents)
  {
    StreamedObject so = null;
    
    // Try to get the streamed object first; it is only created if it
    // doesn't exist yet.
    boolean saved = false;
    
    try
    {
      so = StreamedObject.getStreamedObject(session, _mdsSkinRoot + path);

      so.setContents(contents);
      saved = true;
    }
    catch (MetadataNotFoundException mnfe)
    {
      // not there yet, created below
    }
    catch (Exception e)
    {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw new RuntimeException(e);
    }
    
    if (!saved) // if we're still not saved, create it to save
    {
      try
      {
        so = StreamedObject.createStreamedObject(session, _mdsSkinRoot + path, contents);
      }
      catch (Exception e)
      {
        _LOGGER.log(Level.SEVERE, e.getMessage(), e);
        throw new RuntimeException(e);
      }
    }
    
    try
    {
      _flushChanges(session);
    }
    catch (Exception e)
    {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw new RuntimeException(e);
    }

    return so;
  }

  /**
   * Returns a detached in-memory copy, so callers may read it after the MDS object has been
   * detached. When the object is missing, null is returned unless create is true, in which case an
   * empty object is created and flushed.
   */
  private InputStream _readFromMDS(MDSSession session, String path, boolean create)
  {
    try
    {
      StreamedObject so = StreamedObject.getStreamedObject(session, _mdsSkinRoot + path);
      ByteArrayOutputStream bao = null;

      try
      {
        InputStream fromSo = so.getContents();
        bao = new ByteArrayOutputStream();
        ResourceUtils.copy(fromSo, bao);
      }
      finally
      {
        StreamedObject.detachStreamedObject(session, so);
      }

      // The contents are fully copied before detaching, so this stream does not depend on the MDS
      // object.
      return new ByteArrayInputStream(bao.toByteArray());
    }
    catch (MetadataNotFoundException e)
    {
      if (!create)
        return null;

      InputStream emptyStream = new ByteArrayInputStream("".getBytes());

      try
      {
        StreamedObject.createStreamedObject(session, _mdsSkinRoot + path, emptyStream);
        _flushChanges(session);
      }
      catch (Exception e1)
      {
        _LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
        throw new RuntimeException(e1);
      }
      finally
      {
        try
        {
          emptyStream.close();
        }
        catch (IOException e1)
        {
        }
      }

      // Closing a ByteArrayInputStream has no effect, so this already-closed stream still reads as
      // empty.
      return emptyStream;
    }
    catch (Exception e)
    {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void activateSkin(ActiveSkinDescriptor descriptor)
  {
    _reposLock.writeLock().lock();

    try
    {
      // A copy of the descriptor is stored, so later changes to the caller's object do not alter
      // the active skin.
      _activeSkin = new ActiveSkinDescriptor(
        descriptor.getSkinId(),
        descriptor.getSkinFamily(),
        descriptor.getSkinVersion());

      // This takes the write lock again. That works because the lock is reentrant and the current
      // thread already holds it.
      _saveReposMetadata();
    }
    finally
    {
      _reposLock.writeLock().unlock();
    }
  }

  private void _saveReposMetadata()
  {
    _reposLock.writeLock().lock();
    MDSSession session = _getMDSSession();

    try
    {
      Map<String, String> metadata = new HashMap<String, String>();
      // The revision and timestamp pair written here is what __handleReposMetadataUpdateMds on
      // other JVMs compares against their own pair.
      int newRevision = _reposRevision.incrementAndGet();
      metadata.put(_REVISION, String.valueOf(newRevision));

      long now = System.currentTimeMillis();
      _reposTimestamp.set(now);
      metadata.put(_TIMESTAMP, String.valueOf(now));

      // With no active skin set, the active-skin keys are omitted. Readers then keep whatever
      // active skin they already hold.
      if (_activeSkin != null)
      {
        metadata.put(_ACTIVE_SKIN_ID, _activeSkin.getSkinId());
        metadata.put(_ACTIVE_SKIN_FAMILY, _activeSkin.getSkinFamily());
        metadata.put(_ACTIVE_SKIN_VERSION, _activeSkin.getSkinVersion());
      }

      InputStream md = null;

      try
      {
        md = RepositoryUtils.convertToStream(metadata);
        _saveToMDS(session, __REPOS_METADATA_FILE, md);
      }
      finally
      {
        if (md != null)
          md.close();
      }
    }
    catch (Exception e)
    {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw new RuntimeException(e);
    }
    finally
    {
      _reposLock.writeLock().unlock();
    }
  }
  
  // 
  // file based methods
  // 
  
  /**
   * Imports the skin information from MDS to the local skin cache directory.
   * 
   * @param skin The skin that should be imported to the local cache directory.
   */
  void __importLocal(MDSSkinReference skin)
  {
    File cacheDir = __getSkinCacheDirectory(skin);

    if (cacheDir.isDirectory() && cacheDir.exists())
      return;

    // our cache dir is not there, so we have to import the resources again
    cacheDir.delete();
    cacheDir.mkdir();

    String skinId = skin.getId();
    MDSSession session = _getMDSSession();

    InputStream cssIs = _readFromMDS(session, skinId + "/" + __SKIN_CSS_FILE, false);

    if (cssIs != null)
    {
      File skinCss = new File(cacheDir, __SKIN_CSS_FILE);
      FileOutputStream fos = null;

      try
      {
        fos = new FileOutputStream(skinCss);
        ResourceUtils.copy(cssIs, fos);
      }
      catch (IOException ioe)
      {
        _LOGGER.log(Level.SEVERE, ioe.getMessage(), ioe);
        // drop the partial cache so that the next import starts again
        ResourceUtils.deleteSubdirectory(cacheDir);
        return;
      }
      finally
      {
        try
        {
          cssIs.close();
        }
        catch (IOException e)
        {
        }

        if (fos != null)
          try
          {
            fos.close();
          }
          catch (IOException e)
          {
          }
      }
    }

    InputStream resourcesIn = _readFromMDS(session, skinId + "/" + __SKIN_RESOURCES_FILE, false);

    if (resourcesIn != null)
    {
      // The resources are unpacked under the "resources" subdirectory of the same cache directory.
      // A failure removes the whole cache directory, including the CSS already written.
      File resourcesDir = __getSkinResourceDirectory(skin);
      resourcesDir.delete();
      resourcesDir.mkdir();
      ZipInputStream resourcesZipIn = null;

      try
      {
        resourcesZipIn = new ZipInputStream(resourcesIn);
        ResourceUtils.unzipToDir(resourcesZipIn, resourcesDir);
      }
      catch (IOException ioe)
      {
        _LOGGER.log(Level.SEVERE, ioe.getMessage(), ioe);
        ResourceUtils.deleteSubdirectory(cacheDir);
      }
      finally
      {
        try
        {
          resourcesIn.close();
        }
        catch (IOException e)
        {
        }

        if (resourcesZipIn != null)
          try
          {
            resourcesZipIn.close();
          }
          catch (IOException e)
          {
          }
      }
    }
  }

  //////////////////
  //              //
  // MDS Handlers //
  //              //
  //////////////////

  /**
   * Handles a skin MDS image update (note that this could either have been prompted by a skin-refresh at this JVM,
   * or by someone else saving this skin on the MDS agent). This method will analyze the update to see if the skin
   * has indeed changed and is a valid skin for this repository, then reload that skin from MDS.
   * 
   * @param session The {@link MDSSession} to use for reading the skin metadata from MDS.
   * @param moName The MO name of the skin that changed.
   * @param change The change type.
   */
  void __handleSkinChangeEventFromMds(MDSSession session, MOName moName, ChangeType change)
  {
    _reposLock.writeLock().lock();

    try
    {
      // Only CREATE and UPDATE events are handled. Deletes reach this method as UPDATE events
      // carrying the isDeleted tombstone.
      if (!ChangeType.CREATE.equals(change) && !ChangeType.UPDATE.equals(change))
        return;

      Map<String, String> skinProperties = _readSkinMetadataFromMds(session, moName);

      if (skinProperties == null)
        return;

      String skinId = skinProperties.get(_ID);

      if (skinId == null)
        return;

      String revisionStr = skinProperties.get(_REVISION);

      if (revisionStr == null)
        return;

      int revision = Integer.parseInt(revisionStr);

      String lastEditedStr = skinProperties.get(_LAST_MODIFIED);

      if (lastEditedStr == null)
        return;

      long lastEdited = Long.parseLong(lastEditedStr);

      SkinReference found = _skins.get(skinId);
      int foundRevision = -1;

      if (found != null)
      {
        MDSSkinReference mdsSkinRef = (MDSSkinReference) found;
        foundRevision = mdsSkinRef.__getReferenceVersion();

        // Events that are not strictly newer are ignored. This includes the event that echoes this
        // JVM's own save, because __updateSkin and __deleteSkin have already raised the local
        // reference version.
        if (!_isNewerRevision(mdsSkinRef.__getReferenceVersion(), mdsSkinRef.getLastModifiedTime(), revision, lastEdited))
        {
          // We're at least as up to date as what lives on MDS, so just short-circuit out of here.
          return;
        }
      }

      // the MDS version is newer than what we have saved locally, so get the deets from MDS
      // and load them up.
      MDSSkinReference updatedSkin = _readAndLoadSkinFromMds(session, skinProperties);

      if (updatedSkin != null)
      {
        if (ChangeType.UPDATE.equals(change))
        {
          // we were an update, so we'd better have a cache directory to clear...
          if (found != null)
          {
            // The old cache directory is located by the revision held before the reload. The
            // reload replaced the reference, so its own version now names the new directory.
            File cacheDir = _getSkinCacheDirectory((MDSSkinReference) found, foundRevision);
            if (cacheDir.exists())
            {
              ResourceUtils.deleteSubdirectory(cacheDir);
            }
          }

          boolean isDeleted = Boolean.parseBoolean(skinProperties.get(_IS_DELETED));

          if (isDeleted)
          {
            File cacheDir = __getSkinCacheDirectory(updatedSkin);
            if (cacheDir.exists())
            {
              ResourceUtils.deleteSubdirectory(cacheDir);
            }

            // fire the event to the listeners.
            fireSkinReferenceEvent(updatedSkin, SkinReferenceEvent.EventType.DELETED);
          }
          else
          {
            // A live update dirties the new reference. No event is fired, unlike the delete and
            // create branches.
            updatedSkin.dirty();
          }
        }
        else // CREATE
        {
          // fire the event to the listeners.
          fireSkinReferenceEvent(updatedSkin, SkinReferenceEvent.EventType.CREATED);
        }
      }
    }
    finally
    {
      _reposLock.writeLock().unlock();
    }
  }

  /**
   * Handles an MDS update of the repository metadata, refreshing the active skin if the
   * metadata on MDS is newer than what is held in memory.
   * 
   * @param session The {@link MDSSession} to use for reading the repository metadata from MDS.
   * @param change The change type.
   */
  void __handleReposMetadataUpdateMds(MDSSession session, ChangeType change)
  {
    // Unlike the skin handler, this handler checks the change type before taking the lock.
    if (!ChangeType.CREATE.equals(change) && !ChangeType.UPDATE.equals(change))
      return;

    _reposLock.writeLock().lock();

    try
    {
      InputStream reposMdIs = _readFromMDS(session, __REPOS_METADATA_FILE, false);

      if (reposMdIs != null)
      {
        Map<String, String> reposProperties = null;

        try
        {
          reposProperties = RepositoryUtils.retrieveAsMap(reposMdIs);

          String revisionStr = reposProperties.get(_REVISION);

          if (revisionStr == null)
            return; //no revision

          int revision = Integer.parseInt(revisionStr);

          String timestampStr = reposProperties.get(_TIMESTAMP);

          if (timestampStr == null)
            return; // no timestamp

          long timestamp = Long.parseLong(timestampStr);

          // at this point, we aught to have a valid repos metadata object, so
          // see if where we're at is as fresh as the metadata
          if (!_isNewerRevision(_reposRevision.intValue(), _reposTimestamp.longValue(), revision, timestamp))
            return; // we're good

          _reposRevision.set(revision);
          _reposTimestamp.set(timestamp);

          // we have been updated on MDS since we last checked, so update in-memory props
          String activeSkinId = reposProperties.get(_ACTIVE_SKIN_ID);
          String activeSkinFamily = reposProperties.get(_ACTIVE_SKIN_FAMILY);
          String activeSkinVersion = reposProperties.get(_ACTIVE_SKIN_VERSION);

          // When the new metadata has no complete active-skin triple, the revision is still
          // adopted and the old active skin is kept.
          if (activeSkinId != null && activeSkinFamily != null && activeSkinVersion != null)
          {
            _activeSkin = new ActiveSkinDescriptor(activeSkinId, activeSkinFamily, activeSkinVersion);
          }
        }
        catch (IOException e)
        {
          _LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        finally
        {
          try
          {
            if (reposMdIs != null)
              reposMdIs.close();
          }
          catch (IOException e)
          {
          }
        }
      }

    }
    finally
    {
      _reposLock.writeLock().unlock();
    }
  }
  
  /**
   * Returns the skin cache directory that is accessible to the {@link 
   * MDSSkinRepository} on the current server for the indicated {@link 
   * MDSSkinReference}.
   * 
   * @param skin The {@link MDSSkinReference} to get the cache directory for.
   * 
   * @return The skin cache directory that is accessible to the {@link 
   * MDSSkinRepository} on the current server for the indicated {@link 
   * MDSSkinReference}.
   */
  File __getSkinCacheDirectory(MDSSkinReference skin)
  {
    return _getSkinCacheDirectory(skin, skin.__getReferenceVersion());
  }

  private File _getSkinCacheDirectory(MDSSkinReference skin, int refVersion)
  {
    // For example, a skin at reference version 3 maps to "<guid string>_3" under the work
    // directory. Each revision therefore has its own directory.
    String path = skin.getGuid().toString() + '_' + refVersion;
    return new File(_skinningWorkDirectory, path);
  }

  /**
   * Returns the 'resources' directory for the indicated {@link MDSSkinReference} on the current server.
   * 
   * @param skin The skin to get the 'resources' directory for.
   */
  File __getSkinResourceDirectory(MDSSkinReference skin)
  {
    return _getSkinResourceDirectory(skin, skin.__getReferenceVersion());
  }

  private File _getSkinResourceDirectory(MDSSkinReference skin, int refVersion)
  {
    File cacheDir = _getSkinCacheDirectory(skin, refVersion);
    return new File(cacheDir, _RESOURCES_SUB_DIR);
  }
  
  // There is a single mds skin repository mapped to an MDS directory
  // location, so to uniquely identify the mds skin repository, use the
  // hashcode of the mds directory location path. To get this from clients
  // ensure that the path of the mds location is always returned in a consistent way
  private String _getMdsGuid()
  {
    // This is the hash of the root including the appended '/'. Roots "/a" and "/a/" become "/a/"
    // and "/a//", so they give different guids.
    return "" + _mdsSkinRoot.hashCode();
  }

  private MDSSession _getMDSSession()
  {
    return MDSSkinRepositoryProvider.__getMDSSession();
  }
  
  private void _flushChanges(MDSSession session)
    throws
      Exception
  {
    // The reset follows every flush, so objects read before the flush must not be reused after it.
    session.flushChanges();
    session.reset();
  }

  /**
   * Returns true only when the compared pair is strictly newer: a higher revision, or the same
   * revision with a later timestamp. For example, (3, 1000) against (3, 1200) is true, while (3,
   * 1200) against (3, 1200) and (4, 0) against (3, 9999) are false.
   */
  private boolean _isNewerRevision(int revision, long timestamp, int compareRevision, long compareTimestamp)
  {
    if (revision > compareRevision)
      return false; // we have a higher revision

    if (revision == compareRevision && timestamp >= compareTimestamp)
      return false; // we're the same rev, and the same or a later timestamp

    return true;
  }

  /**
   * {@link MonitorSupportFeature} implementation for the {@link MDSSkinRepository} type.
   */
  private final class MDSMonitorSupportFeature
    extends MonitorSupportFeature
  {
    private MDSMonitorSupportFeature()
    {
      List<Monitor.MonitorCommand> commands = new ArrayList<Monitor.MonitorCommand>(3);
      commands.add(new ListSandboxesMonitorCommand());
      commands.add(new ListSkinsInSandboxesMonitorCommand());
      commands.add(new SandboxSkinInfoMonitorCommand());

      _commands = Collections.unmodifiableList(commands);
    }

    @Override
    public String getType()
    {
      return RepositoryConstants.REPOS_TYPE_MDS;
    }

    @Override
    public String getDescription()
    {
      return "MDS skin repository at " + _mdsSkinRoot;
    }

    @Override
    public Map<String, String> getAdditionalSkinReferenceProperties(SkinReference reference)
    {
      // Only MDS references carry a revision. Any other reference type gets an empty map.
      if (!MDSSkinReference.class.isAssignableFrom(reference.getClass()))
        return Collections.emptyMap();

      MDSSkinReference mdssr = (MDSSkinReference) reference;

      return Collections.singletonMap("revision", String.valueOf(mdssr.__getReferenceVersion()));
    }

    @Override
    public List<? extends Monitor.MonitorCommand> getAdditionalCommands()
    {
      return _commands;
    }

    @SuppressWarnings("unchecked") // default is a String result object, so no worries there
    @Override
    public <T extends Serializable> Monitor.MonitorCommandResult<T> runCommand(
      Monitor.MonitorCommand<T> command,
      Map<Monitor.MonitorCommandParameter, String> params)
    {
      // Commands are dispatched on their class. An unknown command returns null.
      Class commandClass = command.getClass();

      if (ListSandboxesMonitorCommand.class.isAssignableFrom(commandClass))
      {
        Collection<String> knownSandboxes = _skinReposProvider.__listKnownSandboxes();

        if (knownSandboxes.isEmpty())
        {
          return new Monitor.MonitorCommandResult<T>("There are no sandboxes tracked by the MDS skin repository.", false);
        }
        else
        {
          // The HashSet removes duplicates and is also the typed result. The printed order follows
          // hash iteration.
          HashSet<String> result = new HashSet<String>(knownSandboxes);

          StringBuilder resultStr = new StringBuilder();
          resultStr.append("Sandboxes tracked by the repository:\n\n");

          for (String sb : result)
          {
            resultStr.append(String.format("%s\n", sb));
          }

          return new Monitor.MonitorCommandResult<T>((T) result, resultStr.toString());
        }
      }
      else
        if (ListSkinsInSandboxesMonitorCommand.class.isAssignableFrom(commandClass))
        {
          ListSkinsInSandboxesMonitorCommand sbCommand = ListSkinsInSandboxesMonitorCommand.class.cast(command);

          String sandbox = params.get(sbCommand._getSandboxParam());

          // A missing sandbox parameter is treated like an untracked sandbox.
          SkinRepository sandboxedSkinRepos = sandbox != null ? _skinReposProvider.__getSkinRepository(sandbox, false) : null;

          if (sandboxedSkinRepos == null)
          {
            return new Monitor.MonitorCommandResult<T>("The repository is not tracking this sandbox.", true);
          }

          Collection<SkinReference> skinRefs = sandboxedSkinRepos.getSkins();

          if (skinRefs.isEmpty())
          {
            return new Monitor.MonitorCommandResult<T>("No skins were found in this sandbox repository.", false);
          }

          HashSet<String> result = new HashSet<String>(skinRefs.size());

          for (SkinReference sr : skinRefs)
          {
            result.add(sr.getId());
          }

          StringBuilder resultStr = new StringBuilder();
          resultStr.append(String.format("Skins contained in sandbox '%s':\n\n", sandbox));

          for (String sb : result)
          {
            resultStr.append(String.format("%s\n", sb));
          }

          return new Monitor.MonitorCommandResult<T>((T) result, resultStr.toString());
        }
        else
          if (SandboxSkinInfoMonitorCommand.class.isAssignableFrom(commandClass))
          {
            SandboxSkinInfoMonitorCommand ssiCommand = SandboxSkinInfoMonitorCommand.class.cast(command);

            String sandbox = params.get(ssiCommand._getSandboxParam());
            String skinId = params.get(ssiCommand._getSkinIdParam());

            // Unlike sandbox-skins, the sandbox parameter is passed through even when it is null.
            SkinRepository sandboxedSkinRepos = _skinReposProvider.__getSkinRepository(sandbox, false);

            if (sandboxedSkinRepos == null)
            {
              return new Monitor.MonitorCommandResult<T>("The repository is not tracking this sandbox.", true);
            }

            SkinReference skinRef = sandboxedSkinRepos.getSkin(SkinMatcher.builder().id(skinId).build());

            if (skinRef == null)
            {
              return new Monitor.MonitorCommandResult<T>(String.format(
                "Skin reference '%s' not found in sandbox repository '%s'.", skinId, sandbox), false);
            }

            LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
            result.putAll(getBaseSkinReferenceProperties(skinRef));

            StringBuilder resultStr = new StringBuilder();
            resultStr.append(String.format("Information for skin '%s':\n\n", skinId));

            for (Map.Entry<String, String> prop : result.entrySet())
            {
              resultStr.append(String.format(" %-12s : %s\n", prop.getKey(), prop.getValue()));
            }

            return new Monitor.MonitorCommandResult<T>((T) result, resultStr.toString());
          }

      return null;
    }

    private final List<Monitor.MonitorCommand> _commands;

  }

  private static class ListSandboxesMonitorCommand
    extends Monitor.MonitorCommand<HashSet<String>>
  {
    protected ListSandboxesMonitorCommand()
    {
      super("sandboxes", "Lists all the sandboxes holding skins.");
    }
  }

  private static class ListSkinsInSandboxesMonitorCommand
    extends Monitor.MonitorCommand<HashSet<String>>
  {
    @Override
    public List<Monitor.MonitorCommandParameter> getParameters()
    {
      return _params;
    }

    protected ListSkinsInSandboxesMonitorCommand()
    {
      super("sandbox-skins", "Lists all the skins in a sandbox (see 'sandboxes' command for list of sandboxes).");
    }

    private Monitor.MonitorCommandParameter _getSandboxParam()
    {
      return _sandboxParam;
    }

    private final Monitor.MonitorCommandParameter _sandboxParam = new Monitor.MonitorCommandParameter("sandbox",
      "The sandbox to list skins from.", true);
    private final List<Monitor.MonitorCommandParameter> _params = Collections.singletonList(_sandboxParam);

  }

  private static class SandboxSkinInfoMonitorCommand
    extends Monitor.MonitorCommand<HashMap<String, String>>
  {

    @Override
    public List<Monitor.MonitorCommandParameter> getParameters()
    {
      return _params;
    }

    protected SandboxSkinInfoMonitorCommand()
    {
      super("sandbox-skin-info", "Lists information about the skin in the sandbox repository.");

      List<Monitor.MonitorCommandParameter> params = new ArrayList<Monitor.MonitorCommandParameter>(2);
      params.add(_sandboxParam);
      params.add(_skinId);

      _params = Collections.unmodifiableList(params);
    }

    private Monitor.MonitorCommandParameter _getSandboxParam()
    {
      return _sandboxParam;
    }

    private Monitor.MonitorCommandParameter _getSkinIdParam()
    {
      return _skinId;
    }

    private final Monitor.MonitorCommandParameter _sandboxParam = new Monitor.MonitorCommandParameter("sandbox",
      "The sandbox to list skins from.", true);
    private final Monitor.MonitorCommandParameter _skinId = new Monitor.MonitorCommandParameter("skinId", "The ID of the skin reference.", true);
    private final List<Monitor.MonitorCommandParameter> _params;
  }

  static final class MDSSkinGuid
    extends SkinGuid
  {
    MDSSkinGuid(String skinId, String mdsGuid, String mdsSandbox)
    {
      super(skinId);
      _mdsGuid = mdsGuid;

      // if we have a sandbox and it has spaces, replace the spaces with "-"
      String sandboxName = mdsSandbox;

      // Only names that contain a space are transformed, with trimming first. For example, " a b "
      // becomes "a-b". Names without a space, including "", are stored as given. validateSkinGuid
      // relies on this same transformation.
      if (sandboxName != null && sandboxName.length() > 0 && sandboxName.indexOf(" ") > -1)
      {
        String transformedSandboxName = sandboxName.trim().replace(" ", "-");

        if (transformedSandboxName != null)
          sandboxName = transformedSandboxName;
      }

      _sandbox = sandboxName;

      // The skin ID "*" marks a wildcard guid.
      _isWildcard = "*".equals(skinId);
    }

    /**
     * Returns the MDS sandbox that holds this skin (can be <code>null</code>);
     * 
     * @return The MDS sandbox that holds this skin
     */
    public String getSandbox()
    {
      return _sandbox;
    }

    @Override
    public boolean isWildcard()
    {
      return _isWildcard;
    }

    @Override
    public boolean matches(SkinGuid id)
    {
      if (!super.matches(id))
        return false;

      // This cast relies on super.matches rejecting guids of other types.
      MDSSkinGuid mId = (MDSSkinGuid) id;

      if (!((_sandbox == null && mId._sandbox == null) ||
            (_sandbox != null && _sandbox.equals(mId._sandbox))))
      {
        return false;
      }

      if (!((_mdsGuid == null && mId._mdsGuid == null) || (_mdsGuid != null && _mdsGuid.equals(mId._mdsGuid))))
        return false;

      // A wildcard matches only another wildcard, never a concrete skin ID.
      if (isWildcard() && !id.isWildcard() || id.isWildcard() && !isWildcard())
        return false;

      return true;
    }

    @Override
    public boolean equals(Object o)
    {
      if (o == null || !getClass().equals(o.getClass()))
        return false;

      SkinGuid other = (SkinGuid) o;

      // Equality is delegated to matches, so equals and hashCode must keep treating sandbox, MDS
      // guid and wildcard the same way.
      return matches(other);
    }

    @Override
    public int hashCode()
    {
      String start = isWildcard() ? "*" : getSkinId();
      int hashcode = start.hashCode() * 7;

      // _mdsGuid must be non-null here. The sandbox may be null and then adds nothing.
      hashcode += _mdsGuid.hashCode() * 11;

      if (_sandbox != null)
        hashcode += _sandbox.hashCode() * 13;

      return hashcode;
    }

    @Override
    public String toString()
    {
      // The format is prefix, skin ID and MDS guid, plus the sandbox when present, all joined by
      // __SKIN_DELIM. This string also names cache directories.
      String ret = __SKIN_GUID_PREFIX + __SKIN_DELIM + getSkinId();

      ret += (__SKIN_DELIM + _mdsGuid);

      if (_sandbox != null)
        ret += (__SKIN_DELIM + _sandbox);

      return ret;
    }

    private final String _mdsGuid;
    private final String _sandbox;
    private final boolean _isWildcard;

  }

  // the currently active skin for this mds skin repository.
  private ActiveSkinDescriptor _activeSkin = null;
  // the revision number for this mds skin repository.
  private AtomicInteger _reposRevision = new AtomicInteger(0);
  // the timestamp for this mds skin repository
  private AtomicLong _reposTimestamp = new AtomicLong(0);
  // have the skins been loaded?
  private volatile boolean _areSkinsLoaded = false;
  // map of skins for this repository
  private final HashMap<String, MDSSkinReference> _skins = new HashMap<String, MDSSkinReference>();
  // lock used so we can be thread-safe at a repository level
  private final ReentrantReadWriteLock _reposLock = new ReentrantReadWriteLock();
  // reference to the provider, required for some monitor methods
  private final MDSSkinRepositoryProvider _skinReposProvider;
  // mds path prefix common to all metadata
  private final String _mdsSkinRoot;
  // the sandbox name for this mds repository, if any
  private final String _sandbox;
  // the location of the skin cache directory
  private final File _skinningWorkDirectory;
  // keys used to persist properties from MDS
  private static final String _ID = "id";
  /**
   * These keys are stored in MDS files. Renaming one makes data that is already stored unreadable.
   */
  private static final String _FAMILY = "family";
  private static final String _VERSION = "version";
  private static final String _EXTENDS = "extends";
  private static final String _REVISION = "revision";
  private static final String _TIMESTAMP = "timestamp";
  private static final String _CREATED = "created";
  private static final String _LAST_MODIFIED = "lastModified";
  private static final String _IS_DELETED = "isDeleted";
  private static final String _ACTIVE_SKIN_ID = "activeSkinId";
  private static final String _ACTIVE_SKIN_FAMILY = "activeSkinFamily";
  private static final String _ACTIVE_SKIN_VERSION = "activeSkinVersion";
  // file names for MDS-based metadata
  static final String __MDS_REPOS_EXT = "srm";
  /**
   * Every file name ends in ".srm". _reloadSkins finds skins by querying for the skin file name.
   */
  static final String __REPOS_METADATA_FILE = "skin-repository." + __MDS_REPOS_EXT;
  static final String __SKIN_METADATA_FILE = "skin." + __MDS_REPOS_EXT;
  static final String __SKIN_CSS_FILE = "skin.css." + __MDS_REPOS_EXT;
  static final String __SKIN_RESOURCES_FILE = "resources.zip." + __MDS_REPOS_EXT;
  // just a place to store extended skin metadata
  private static final String _SKIN_EXT_METADATA_FILE = "skin.ext." + __MDS_REPOS_EXT;
  private static final String _RESOURCES_SUB_DIR = "resources";
  // guid prefix
  static final String __SKIN_GUID_PREFIX = "mds-repository";
  // delimiter for skin guid
  static final String __SKIN_DELIM = "__ADFSR__";

  private static final Logger _LOGGER = Logger.getLogger(MDSSkinRepository.class.getName());

}
