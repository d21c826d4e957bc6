package oracle.adf.view.rich.skin.repository.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import oracle.adf.view.rich.skin.repository.SaveOptions;
import oracle.adf.view.rich.skin.repository.SkinReference;
import oracle.adf.view.rich.skin.repository.exception.UpdateException;
import oracle.adfinternal.view.rich.skin.repository.RepositoryUtils;
import oracle.javatools.util.Tuple;

import org.apache.myfaces.trinidad.share.io.InputStreamProvider;

  /**
   * Static helpers that copy a skin's CSS, metadata and resources into another SkinReference; not
   * instantiable.
   */
  public final class TransferUtils
  {
    /**
     * Transfers an SkinRepository from one instance to another. 
     * @param from
     * @param to
     */
    public static void transfer(SkinReference from, SkinReference to) throws IOException, UpdateException
    {
      // First, get the servlet context that we need to perform this operation.
      ServletContext sc = RepositoryUtils.getServletContext(); 
      
      // Needs a current FacesContext running in a servlet container; otherwise this throws.
      if (sc == null)
        throw new IllegalStateException("Could not obtain the servlet context");
      
      transfer(sc, null, from, to);
    }
    
    /**
     * Transfers an SkinRepository from one instance to another. 
     * 
     * The metadata in the 'from' SkinReference will be used as the base. The metadata passed into options will be layered
     * on top.
     * @param options
     * @param from
     * @param to
     */
    public static void transfer(SaveOptions options, SkinReference from, SkinReference to) throws IOException, UpdateException
    {
      // First, get the servlet context that we need to perform this operation.
      ServletContext sc = RepositoryUtils.getServletContext(); 
      
      // Same requirement as the two-argument form.
      if (sc == null)
        throw new IllegalStateException("Could not obtain the servlet context");
      
      transfer(sc, options, from, to);
    }

    /**
     * Transfers an SkinRepository from one instance to another. 
     * @param sc
     * @param from
     * @param to
     */
    public static void transfer(ServletContext sc, SkinReference from, SkinReference to) throws IOException, UpdateException
    {
      transfer(sc, null, from, to);
    }

    /**
     * Transfers an SkinRepository from one instance to another. 
     * 
     * The metadata in the 'from' SkinReference will be used as the base. The metadata passed into options will be layered
     * on top.
     * @param sc
     * @param options
     * @param from
     * @param to
     */
    public static void transfer(ServletContext sc, SaveOptions options, SkinReference from, SkinReference to) throws IOException, UpdateException
    {
      // Check the input.
      if (sc == null || from == null || to == null)
        throw new IllegalArgumentException("Both the context and the from and to skin references must not be null.");

      // Cook up the save options that we want to use for now. This will copy in the spots that we want.      
      SaveOptions existingOptions = null;
      
      // Copies options into a fresh SaveOptions; when options is null, an empty builder's defaults
      // are used. Both cssUri and cssContents are kept, but step 1 prefers the URI.
      if (options != null)  {
        SaveOptions.Builder soBuilder = SaveOptions.builder().metadata(options.getMetadata(), options.isMetadataAppended()).
                resourcesUri(options.getResourcesUri());
        
        String cssContents = options.getCssContents();
        if (cssContents != null)
          soBuilder.cssContents(cssContents);
        
        URI cssUri = options.getCssUri();
        if (cssUri != null)
          soBuilder.cssUri(cssUri);
        
        existingOptions = soBuilder.build();
      } else {
        existingOptions = SaveOptions.builder().build();
      }
      
      SaveOptions.Builder transferOptions = SaveOptions.builder();
      
      // 1. Fix up the CSS file for the new location.
      URI cssInUri = existingOptions.getCssUri();
      String cssInContents = existingOptions.getCssContents();
      if (cssInUri != null)  {
        // We have a browsable file. Good.
        transferOptions.cssUri(cssInUri);
      } else if (cssInContents != null)  {
        // They gave us a String version of the CSS file.
        transferOptions.cssContents(cssInContents);
      } else   {
        // Read the original CSS and turn the encoded resource paths back into plain ones.
        StringBuilder newCss = new StringBuilder();
        // Fallback that reverses copyCss, so the target can encode paths with its own guid.
        // Example: "url(/adfsr/123/g1/img%2Fa.png)" becomes "url(img/a.png)". Lines without such a
        // path are copied unchanged, and every line ends with "\n".
        InputStreamProvider isProvider = from.getCss();
        BufferedReader cssIn = new BufferedReader(new InputStreamReader(isProvider.openInputStream()));
        
        try  {
          for (String line = cssIn.readLine(); line != null; line = cssIn.readLine()) {

            String urlContents = DecodingUtils.getCssUrlPath(line);    
            
            if (urlContents != null) {
              // Return null if it does not match the format that we want.
              Tuple<String, String> decoded = DecodingUtils.decodeSkinReferenceCssPath(urlContents);
              if (decoded != null) {
                // Must mirror the UTF-8 URLEncoder in copyCss, or names holding slashes or spaces
                // would stay encoded.
                String path = URLDecoder.decode(decoded.object2(), "UTF-8");
                line = line.replace(urlContents, path);
              }
            }
            newCss.append(line);
            newCss.append("\n");
          }
        } finally {
          cssIn.close();
        }
        transferOptions.cssContents(newCss.toString());
      }      
      
      // 2. Calculate the metadata that we want. If the metadata is append only, let's overwrite the from with the new values.
      Map<String, String> metadata = null;
      
      // Appended: from's metadata is the base and option keys override it, e.g. {a=1,b=2} plus
      // {b=3} gives {a=1,b=3}. Otherwise the options' map replaces from's entirely.
      if (existingOptions.isMetadataAppended())  {
        metadata = new HashMap<String, String>(from.getMetadata());
        metadata.putAll(existingOptions.getMetadata());
      } else {
        metadata = existingOptions.getMetadata();
      }
      
      // Passed as not appended, since any merging already happened above.
      transferOptions.metadata(metadata, false);
      
      // 3. Grab the resources. Put them into a separate directory that we can delete when we're done.
      File localResources = null;
      
      try  {
        URI resources = existingOptions.getResourcesUri(); 
        // Without a resources URI, from's resources are copied to a random directory under the
        // servlet temp dir; the finally block deletes it whether or not save succeeds.
        if (resources == null)  {
          localResources = RepositoryUtils.generateRandomTempFile(sc);
          copyResources(from, localResources);
          resources = localResources.toURI();
        }
        transferOptions.resourcesUri(resources);
      
        // The temporary copy is deleted as soon as this returns, so save must not read it later.
        to.save(transferOptions.build());
      } finally {
        if (localResources != null) {
          ResourceUtils.deleteSubdirectory(localResources);
        }
      }
    }
    
    
    /**
     * Copies the resources from the skin reference to a local file location.
     * @param sr
     * @param toDir
     */
    public static void copyResources(SkinReference sr, File toDir) throws IOException
    {
      if (sr == null || toDir == null)
        throw new IllegalArgumentException("The skin reference and target directory cannot be null.");
      
      // The target directory either has to already exist as a directory or it has to be possible to create the target directory.
      // If this happens to be a file, we don't try to do anything smart.
      if ((toDir.exists() && !toDir.isDirectory()) || (!toDir.exists() && !toDir.mkdirs()))
        throw new IOException("Could not write to location: " + toDir.getAbsolutePath());
      
      // This handler's handleResource declares no IOException, so it stores the first failure and
      // this method rethrows it once getResources returns.
      CopyToLocalResourceHandler handler  = new CopyToLocalResourceHandler(toDir);
      sr.getResources(handler);
      
      IOException capturedException = handler.getCapturedException();      
      if (capturedException != null)
        throw capturedException;
    }

    
    
    /**
     * Collects a skin reference's resources into a directory, keeping their relative paths.
     */
    private static class CopyToLocalResourceHandler extends SkinReference.ResourceHandler
    {      
      // Copies each resource into the target directory.
      public void handleResource(String relativePath, InputStream resourceStream)
      {
        // If we have captured an IOException previously, get out. We can't even try anything else.
        if (_captured != null)
          return;
        
        try  {          
          File newResoureFile = new File(_target, relativePath);
          // Creates intermediate directories for nested paths such as "images/icons/a.png".
          newResoureFile.getParentFile().mkdirs();
          
          ResourceUtils.copy(resourceStream, new FileOutputStream(newResoureFile));
        } catch (IOException ioe) {
          _captured = ioe;
        }        
      }
      
      private CopyToLocalResourceHandler(File target)
      {
        _target = target;
      }
      
      
      /**
       * Returns a captured IOException
       */
      private IOException getCapturedException()
      {
        return _captured;
      }

      
      // The target location that we want to jump to.
      private final File _target;
      
      // Any captured IOException that we found along the way.
      private IOException _captured;      
    };
    
    

    private TransferUtils()
    {
    }
  }
