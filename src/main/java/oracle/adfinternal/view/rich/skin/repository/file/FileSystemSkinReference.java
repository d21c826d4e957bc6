/*
 * Skin reference whose CSS and resources are files laid out by its owning
 * FileSystemSkinRepository, with save and delete delegated back to that repository. Every file is
 * located by asking the owner for a path under this skin. Resource lookups are confined to the
 * skin's resources directory by comparing canonical paths. The short constructor has the
 * repository compose the id from family and version and starts with -1 timestamps and empty
 * metadata.
 */
package oracle.adfinternal.view.rich.skin.repository.file;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.view.rich.skin.repository.SaveOptions;
import oracle.adf.view.rich.skin.repository.SkinReference;
import oracle.adfinternal.view.rich.skin.repository.RepositoryUtils;

import org.apache.myfaces.trinidad.share.io.InputStreamProvider;
import org.apache.myfaces.trinidadinternal.share.io.FileInputStreamProvider;

/**
 * Skin reference backed by the files of a FileSystemSkinRepository on the
 * local file system. Instances are only constructed within this package.
 */
public class FileSystemSkinReference extends SkinReference {

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStreamProvider getCss() {
    // The provider is created without checking that the CSS file exists.
    File cssFile = _fs().__createSkinFile(this, FileSystemSkinRepository.__SKIN_CSS_FILE);
    return new FileInputStreamProvider(cssFile);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URI resolveResource(String resourcePath) {
    String path = 
      FileSystemSkinRepository.__SKIN_RESOURCES_DIR + "/" + resourcePath;
    // Both paths are compared in canonical form below, so a resourcePath such as "../x.css" that
    // resolves outside the resources directory gives null instead of a URI.
    File target = _fs().__createSkinFile(this, path);
    File base = _fs().__createSkinFile(this, FileSystemSkinRepository.__SKIN_RESOURCES_DIR);
    if (!_isWithin(base, target)) {
      return null;
    }
    // A path inside the directory that names no existing file also yields null.
    if (!target.exists()) {
      return null;
    }
    return target.toURI();
  }

  /**
   * Returns true when target is base itself or lies beneath it. Appending the separator stops a
   * sibling such as "resources2" from matching base "resources". A canonicalization error is
   * logged and treated as outside.
   */
  private static boolean _isWithin(File base, File target) {
    try {
      String basePath = base.getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      return targetPath.equals(basePath)
        || targetPath.startsWith(basePath + File.separator);
    }
    catch (IOException ioe) {
      _LOGGER.log(Level.SEVERE, ioe.getMessage(), ioe);
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getResources(
    SkinReference.ResourceHandler handler
  ) {
    try {
      File target = 
        _fs().__createSkinFile(this, FileSystemSkinRepository.__SKIN_RESOURCES_DIR);
      // A skin without a resources directory reports nothing to the handler.
      if (!target.exists()) {
        return;
      }
      RepositoryUtils.walkDirectoryForResources(target, handler);
    }
    catch (IOException ioe) {
      // Walk errors are logged rather than thrown, so the handler may have received only part of
      // the resources.
      _LOGGER.log(Level.SEVERE, ioe.getMessage(), ioe);
    }
  }

  @Override
  protected boolean saveImpl(SaveOptions options, long timestamp) {
    // The timestamp is passed to the repository unchanged, and the repository's result is returned
    // as is.
    return _fs().__updateSkin(this, options, timestamp);
  }

  @Override
  protected void deleteImpl() {
    _fs().__deleteSkin(this);
  }

  private FileSystemSkinRepository _fs() {
    // Both constructors accept only a FileSystemSkinRepository as owner, and this cast relies on
    // that.
    return (FileSystemSkinRepository) getSkinRepository();
  }

  FileSystemSkinReference(
    FileSystemSkinRepository skinRepos, 
    String family, 
    String version, 
    String extendsSkin
  ) {
    this(
        skinRepos, 
        skinRepos.__composeSkinId(family, version), 
        family, 
        version, 
        extendsSkin, 
        -1, 
        -1, 
        Collections.<String, String>emptyMap()
    );
  }
  
  FileSystemSkinReference(
    FileSystemSkinRepository skinRepos,
    String id,
    String family, 
    String version, 
    String extendsSkin,
    long created, 
    long lastModified, 
    Map<String, String> metadata
  ) {
    super(
      skinRepos, 
      id, 
      family, 
      version, 
      extendsSkin, 
      created, 
      lastModified, 
      metadata
    );
  }

  private static final Logger _LOGGER = 
    Logger.getLogger(FileSystemSkinReference.class.getName());
}
