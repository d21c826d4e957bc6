package oracle.adf.view.rich.skin.repository.file;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * A strategy used by {@link FileRepository} to locate the file repository 
 * location.  
 * 
 * @OTExtension
 * @OTAudience Public
 */
public abstract class LocationStrategy
{
  /**
   * Determines the location of the {@link FileRepository}.  
   * NOTE: In case a {@link LocationStrategy} cannot determine the 
   * location to use for the file repository, it should return 
   * <code>null</code> so other strategies in the fall-back chain list 
   * can be attempted, and to inform the client of its failure to determine 
   * a location other than {@link RepositoryLocation#UNDETERMINED}.
   * 
   * IMPLEMENTER NOTE: If you return a non-<code>null</code> file, the repository 
   * does NOT check whether the repository location is a valid or 
   * writable place.  If given a valid path, it will assume that the 
   * <code>_skinsRoot</code> can be written to.
   * @return the file repository location or <code>null</code> if it can't be determined 
   * by this strategy
   */
  public abstract File getLocation(ServletContext sc);
}
