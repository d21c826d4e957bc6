package oracle.adfinternal.view.rich.skin.repository.mds;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.view.rich.skin.repository.SaveOptions;
import oracle.adf.view.rich.skin.repository.SkinReference;
import oracle.adfinternal.view.rich.skin.repository.RepositoryUtils;

import org.apache.myfaces.trinidad.share.io.InputStreamProvider;
import org.apache.myfaces.trinidadinternal.share.io.FileInputStreamProvider;

/**
 * MDS implementation of SkinReference.
 * An object of this class is unique per skin version in a sandbox.
 */
public class MDSSkinReference extends SkinReference {
  // ===== Resource access methods =====
  
  @Override
  public InputStreamProvider getCss() {
    MDSSkinRepository repos = _repos();
    // __importLocal runs before the cache directory is examined. A missing directory or CSS file
    // yields null rather than an exception.
    repos.__importLocal(this);
    File workDirectory = repos.__getSkinCacheDirectory(this);
    if (!workDirectory.exists())
      return null;
    
    File skinSrmFile = new File(workDirectory, MDSSkinRepository.__SKIN_CSS_FILE);
    if (!skinSrmFile.exists())
      return null;
    
    return new FileInputStreamProvider(skinSrmFile);
  }

  @Override
  public URI resolveResource(String path) {
    MDSSkinRepository repos = _repos();
    // Same order as getCss: import first, then look up the path under the resource directory.
    // Returns null when either the directory or the named file does not exist.
    repos.__importLocal(this);
    File workDirectory = repos.__getSkinResourceDirectory(this);
    if (!workDirectory.exists())
      return null;
    
    File file = new File(workDirectory, path);
    if (!file.exists())
      return null;

    return file.toURI();
  }
  
  @Override
  public void getResources(ResourceHandler handler) {
    MDSSkinRepository repos = _repos();
    repos.__importLocal(this);
    File workDirectory = repos.__getSkinResourceDirectory(this);
    if (!workDirectory.exists())
      return;

    try {
      // A failed walk is logged and swallowed, so callers of getResources never get an exception.
      RepositoryUtils.walkDirectoryForResources(workDirectory, handler);
    } catch (IOException ioe) {
      _LOGGER.log(Level.SEVERE, ioe.getMessage(), ioe);
    }
  }


  // ===== Methods used by MDSSkinRepository =====

  int __getReferenceVersion() {
    return _internalRevision.get();
  }

  int __setReferenceVersion(int revision) {
    // Returns the revision held before the swap.
    return _internalRevision.getAndSet(revision);
  }

  int __incrementReferenceVersion() {
    // Returns the value before the increment: with revision 3 the call returns 3 and leaves 4.
    // Because it is atomic, concurrent callers never get the same value.
    return _internalRevision.getAndIncrement();
  }

  void __setDeleted(boolean deleted) {
    _deleted = deleted;
  }

  boolean __isDeleted() {
    return _deleted;
  }

  void __setLastModifiedTime(long lastModifiedTime) {
    setLastModifiedTime(lastModifiedTime);
  }


  // ===== Internal methods =====

  /**
   * Get the MDSSkinRepository this SkinReference is associated with.
   */
  private MDSSkinRepository _repos() {
    // Both constructors only accept an MDSSkinRepository and pass it to the superclass, which is
    // what this cast relies on.
    return ((MDSSkinRepository)getSkinRepository());
  }


  // ===== SkinReference methods =====
  @Override
  protected boolean saveImpl(SaveOptions options, long lastModifiedTime) {
    MDSSkinRepository repos = _repos();
    return repos.__updateSkin(this, options, lastModifiedTime);
  }

  @Override
  protected void deleteImpl() {
    MDSSkinRepository repos = _repos();
    repos.__deleteSkin(this);
  }

  // ===== Constructors and initialization =====

  /**
   * Used when creating a new skin.
   */
  MDSSkinReference(MDSSkinRepository mdsSkinRepository,
      String skinFamily, String skinVersion, String extendsSkin) {
    // A new skin has no stored times yet (-1 for created and modified), empty metadata and
    // internal revision 0.
    this(mdsSkinRepository,
        mdsSkinRepository.__composeSkinId(skinFamily, skinVersion),
        skinFamily, skinVersion, extendsSkin, -1, -1,
        Collections.<String, String>emptyMap(), 0);
  }

  /**
   * Note: this includes an internal reference revision number that is only
   * used by the MDSSkinRepository itself.
   */
  MDSSkinReference(MDSSkinRepository mdsSkinRepository, String id, 
      String skinFamily, String skinVersion, String extendsSkin,
      long createdTime, long lastModifiedTime,
      Map<String, String> metaData, int revision) {
    super(mdsSkinRepository, id, skinFamily, skinVersion, 
          extendsSkin, createdTime, lastModifiedTime, metaData);
    _internalRevision = new AtomicInteger(revision);
  }

  /**
   * Keeps track of the current 'revisions' of the contents of the associated
   * srm file, and whether the associated skin has been deleted or not.
   */
  private final AtomicInteger _internalRevision;
  /**
   * volatile so a deletion flagged on one thread is seen by readers on other threads without
   * locking.
   */
  private volatile boolean _deleted = false;

  private static final Logger _LOGGER = 
      Logger.getLogger(MDSSkinReference.class.getName());
}
