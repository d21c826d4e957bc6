/*
 * Static helpers shared by skin repository code. copyCss rewrites relative url() references in a
 * stylesheet into encoded repository paths, which DecodingUtils can later split back into guid and
 * resource path. retrieveAsMap and convertToStream read and write simple key=value text. The
 * temp-directory and random-name methods place scratch files under the servlet container's temp
 * directory, and several methods pull the ServletContext out of the current FacesContext.
 * walkDirectoryForResources feeds every file under a folder to a ResourceHandler, and Pair and
 * Triplet are mutable value holders with content-based equality.
 */
package oracle.adfinternal.view.rich.skin.repository;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import oracle.adf.view.rich.skin.repository.SkinReference;
import oracle.adf.view.rich.skin.repository.utils.DecodingUtils;
import oracle.adf.view.rich.skin.repository.utils.ResourceUtils;

public final class RepositoryUtils
  {     
    /**
     * Replaces relative resource paths in a CSS file with a skin reference
     * resource path. Streams in the original version of the file and writes
     * out a new version of the file. Original doesn't change.
     * 
     * @param skin      The skin reference whose guid goes into the paths
     * @param source    The original CSS contents
     * @param dest      The target location
     */
    public static void copyCss(SkinReference skin, InputStream source, File dest)
    throws IOException       
    {
      // Declared before the try so the finally block can close whichever of the two streams was
      // actually opened.
      BufferedReader in = null;
      BufferedWriter fileOut = null;
      try
      {
        // Read once, so every rewritten url in the file carries the same timestamp segment.
        long timestamp = System.currentTimeMillis();
        fileOut = new BufferedWriter(new FileWriter(dest));
        in = new BufferedReader(new InputStreamReader(source));
        
        // Builds the prefix that RepositoryConstants.SKR_PATTERN matches: marker, then timestamp,
        // then guid. With timestamp T and guid G, the relative url images/a b.png becomes
        // /adfsr/T/G/images%2Fa+b.png, because URLEncoder also encodes slashes and spaces; the
        // decoder reads G as group 1 and the encoded path as group 2.
        String replacement = "/" + RepositoryConstants.SKR_MARKER + "/" + timestamp + 
          "/" + skin.getGuid().toString() + "/";
        
        for (String line = in.readLine(); line != null; line = in.readLine()) 
        {
          // SINGLE_URL must match the whole line and its leading .* is greedy, so for a line with
          // several url() values only the last one is returned and rewritten.
          String urlContents = DecodingUtils.getCssUrlPath(line);    
          // Only relative urls are rewritten.
          
          if (urlContents != null) {
            // Absolute http and https urls, and root-relative paths starting with a slash, are
            // left as written; only relative paths are redirected into the repository.
            if (!(urlContents.startsWith("http://") || 
                  urlContents.startsWith("https://")))
            {
              if (!urlContents.startsWith("/"))
              {
                String encodedURLContents = 
                  URLEncoder.encode(urlContents, "UTF-8");
                
                // String.replace swaps every occurrence of the url text in the line, including any
                // that appear outside the url() call.
                line = line.replace(urlContents, replacement + encodedURLContents);
              }
            }
          }

          fileOut.write(line);
          fileOut.write(_LINE_SEP);
        }
      }
      finally {
        // Each close has its own try, so a failure closing the reader does not stop the writer
        // from being flushed and closed; close errors are dropped. Closing the reader also closes
        // the caller's source stream.
        try  {
          if (in != null) {
            in.close();
          }
        } catch (IOException ioe)  {
          // Do nothing
        }
        
        try  {
          if (fileOut != null) {
            fileOut.close();
          }
        } catch (IOException ioe)  {
          // Do nothing
        }
      }
    }
    
    /**
     * Turns the contents of a file into a map of keys and values. For those elements that only have
     * a key and no value, the value is set to null.
     * 
     * @param is
     * @return
     * @throws IOException
     */
    public static Map<String, String> retrieveAsMap(InputStream is) throws IOException
    {
      // A HashMap keeps no line order, and a repeated key keeps the value from its last line.
      Map<String, String> contents = new HashMap<String, String>();
      // The stream is read with the platform default charset and is not closed here.
      BufferedReader bis = new BufferedReader(new InputStreamReader(is));
      for (String line = bis.readLine(); line != null; line = bis.readLine()) {
        // Splits at the first equals sign, so a=b=c gives key a and value b=c; a line without one
        // is stored as a key with a null value.
        int indexOfSep = line.indexOf("=");
        if (indexOfSep == -1)
          contents.put(line, null);
        else
        {
          String key = line.substring(0, indexOfSep);
          String value = line.substring(indexOfSep + 1);
          
          contents.put(key, value);
        }
      }
      
      return contents;
    }

    /**
     * Converts the contents of a map into its file equivalent. 
     * 
     * @param contents
     * @return 
     * @throws IOException
     */
    public static InputStream convertToStream(Map<String, String> contents) throws IOException
    {
      StringWriter toConvert = new StringWriter();
      
      // Mirrors retrieveAsMap: a null value is written as a bare key, so reading the output back
      // restores the null. Line order follows the map's own iteration order.
      for (Map.Entry<String, String> e : contents.entrySet()) { 
        toConvert.append(e.getKey());
        String value = e.getValue();
        if (value != null) {
          toConvert.append("=");
          toConvert.append(value);
        }
        toConvert.append(_LINE_SEP);
      }
      
      
      // getBytes uses the platform default charset, the same one retrieveAsMap reads with.
      return new ByteArrayInputStream(toConvert.toString().getBytes());
    }

    
    public static File getTempDirectory()
    {
      // Needs a current FacesContext, because the result is used without a null check.
      FacesContext fc = FacesContext.getCurrentInstance();
      return getTempDirectory(fc.getExternalContext());
    }

    public static File getTempDirectory(ExternalContext ec)
    {
      Object context = ec.getContext();
      // Non-servlet environments get null rather than an exception.
      if (!(context instanceof ServletContext))
        return null;
      
      ServletContext sc = (ServletContext)context;
      
      return getTempDirectory(sc);
    }
    
    public static File getTempDirectory(ServletContext sc)
    {
      // Reads the container's standard temp directory attribute and nests a fixed subfolder inside
      // it.
      File tmpDir = (File)sc.getAttribute("javax.servlet.context.tempdir");
      File ret = new File(tmpDir, "temporary-skinning-files");
      
      // The mkdirs result is ignored, so the File is returned whether or not the folder exists
      // afterwards.
      ret.mkdirs();
      
      return ret;
    }
    
    
    public static File generateRandomTempFile()
    {
      // Only names a path; nothing is created on disk, and callers such as
      // TransferUtils.copyResources create the directory themselves.
      File tmpDir = getTempDirectory();
      return new File(tmpDir, generateRandomString());
    }

    public static File generateRandomTempFile(ServletContext sc)
    {
      File tmpDir = getTempDirectory(sc);
      return new File(tmpDir, generateRandomString());
    }

    
    public static String generateRandomString()
    {
      // Combines the clock in milliseconds with the absolute value of a shared random int, for
      // example 1000_42, so names made in the same millisecond still tend to differ.
      return System.currentTimeMillis() + "_" + Math.abs(_RAND.nextInt());
    }
    
    /**
     * Returns a string that consists of characters of a given length.
     * @param numChars The desired number of characters to return.
     * @return A string where every character is upper or lower case.
     */
    public static String randomChars(int numChars)
    {
      StringBuilder sb = new StringBuilder();
      
      for (int i = 0; i < numChars; i++)
      {
        sb.append(_randomChar());
      }
      
      return sb.toString();
    }
    
    /**
     * Given a string, pulls out the timestamp.
     * 
     * @param s
     * @return
     */
    public static long getTimestampFromString(String s)
    {
      // A null or empty string yields the current time instead of a parse error.
      if (s == null || "".equals(s))
        return System.currentTimeMillis();
      
      // -1 marks a failed parse, so an input of -1 is also replaced by the current time, as is any
      // non-numeric text.
      long timestamp = -1;
      
      try  {
        timestamp = Long.parseLong(s);
      } catch (NumberFormatException nfe)   {
        
      }
      
      if (timestamp != -1)
        return timestamp;
      
      // By default, just return the current time.
      return System.currentTimeMillis();
    }
    
    public static String getContextRoot(ServletContext sc, boolean produceDefault)
    {
      // getContextPath is empty for the root application and otherwise starts with a slash.
      String contextRoot = sc.getContextPath();
      if (contextRoot == null)
        return null; // There is no default root.
      
      if ("".equals(contextRoot)) {
        // Root applications get a fixed name only when the caller asks for a default.
        return produceDefault ? "skin-repository-app" : null; // Consider the default
      }        
      
      // Strips the leading slash, so /shop becomes shop; a one-character path is returned
      // unchanged.
      if (contextRoot.length() > 1)  {
        contextRoot = contextRoot.substring(1);
      }
      
      return contextRoot;      
    }
    
    
    /**
     * Returns the base properties of a skin reference, or null if no
     * skin reference is given.
     * @param skinRef
     * @return
     */
    public static Map<String, String> getBaseSkinReferenceProperties(SkinReference skinRef)
    {
      if (skinRef != null)     {
        // A new SimpleDateFormat is made on each call because instances of that class are not safe
        // to share across threads. The pattern gives a 12-hour time with AM/PM, then month
        // abbreviation, day and year.
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a, MMM dd yyyy");
        
        LinkedHashMap<String, String> results = new LinkedHashMap<String, String>();
        results.put("family", skinRef.getFamily());
        results.put("version", skinRef.getVersion());
        results.put("extends", skinRef.getExtends());
        results.put("created", df.format(new Date(skinRef.getCreatedTime())));
        results.put("modified", df.format(new Date(skinRef.getLastModifiedTime())));
        // A null guid throws here, because the guid is read without a check.
        results.put("guid", skinRef.getGuid().toString());
        return results;
      }
      
      return null;
    }
    
    /**
     * Returns true if the ec is a servlet context, false otherwise.
     * @param ec
     * @return
     */
    public static boolean isServletContext(ExternalContext ec)
    {
      Object context = ec.getContext();
      return (context instanceof ServletContext);
    }


    public static ServletContext getServletContext()
    {
      FacesContext fc = FacesContext.getCurrentInstance();
      // Outside a JSF request there is no FacesContext, so this returns null instead of throwing.
      if (fc == null)
        return null;
      
      ExternalContext ec = fc.getExternalContext();
      if (!isServletContext(ec))
        return null;
      
      return (ServletContext)ec.getContext();
    }
    
    public static ServletContext getServletContextOrFail()
    {
      ServletContext sc = getServletContext();
      
      if (sc == null)
        throw new IllegalStateException("Not a servlet environment.");
      
      return sc;
    }

    /**
     * Unlike the no-argument form, this uses the caller's ExternalContext and never consults
     * FacesContext.
     */
    public static ServletContext getServletContextOrFail(ExternalContext ec)
    {
      if (!isServletContext(ec))
        throw new IllegalStateException("Not a servlet environment.");
      
      return (ServletContext)ec.getContext();
    }
    

    /**
     * Mutable two-value holder. Because hashCode follows the current fields, changing a value
     * while the pair is a key in a hash-based collection breaks lookups.
     */
    public static final class Pair<First, Second>
    {
      public Pair(First one, Second two)
      {
        _one = one;
        _two = two;
      }
      
      public void setOne(First one)
      {
        _one = one;
      }
      
      public First getOne()
      {
        return _one;
      }
    
      public void setTwo(Second two)
      {
        _two = two;
      }
      
      public Second getTwo()
      {
        return _two;
      }
      
      @Override
      public boolean equals(Object o)
      {
        if (o == this)
          return true;
        
        // The raw instanceof ignores type arguments, so pairs with equal contents are equal
        // whatever their declared types.
        if (o instanceof Pair)
        {
          Pair t = (Pair)o;
          
          Object thisOne = this.getOne();
          Object thisTwo = this.getTwo();
          
          Object otherOne = t.getOne();
          Object otherTwo = t.getTwo();
          
          // Null-aware comparison: two nulls are equal, a single null is not, and otherwise equals
          // decides. The same three checks repeat for the second value.
          if (thisOne == null && otherOne != null)
            return false;
          
          if (otherOne == null && thisOne != null)
            return false;
          
          if (thisOne != null && !thisOne.equals(otherOne))
            return false;
          
          if (thisTwo == null && otherTwo != null)
            return false;
          
          if (otherTwo == null && thisTwo != null)
            return false;
          
          if (thisTwo != null && !thisTwo.equals(otherTwo))
            return false;
          
          return true;
        }
        
        return false;
      }
      
      
      @Override
      public int hashCode()
      {
        Object one = getOne();
        Object two = getTwo();
        
        // The weights keep swapped values from colliding as easily: hashes 2 and 3 give 7*2+11*3 =
        // 47, while 3 and 2 give 43. A null contributes 0.
        int ret = 0;
        
        if (one != null)
          ret += 7 * one.hashCode();
        
        if (two != null)
          ret += 11 * two.hashCode();
        
        return ret;
      }
      
      
      private First  _one;
      private Second _two;
    }
    
    
    /**
     * Three-value version of Pair, with the same null-aware equality and the same mutability
     * caveat for hash keys.
     */
    public static final class Triplet<First, Second, Third>
    {
      public Triplet(First one, Second two, Third three)
      {
        _one = one;
        _two = two;
        _three = three;
      }
      
      public void setOne(First one)
      {
        _one = one;
      }
      
      public First getOne()
      {
        return _one;
      }
      
      public void setTwo(Second two)
      {
        _two = two;
      }
      
      public Second getTwo()
      {
        return _two;
      }

      public void setThree(Third three)
      {
        _three = three;
      }
      
      public Third getThree()
      {
        return _three;
      }
      
      @Override
      public boolean equals(Object o)
      {
        if (o == this)
          return true;
        
        if (o instanceof Triplet)
        {
          Triplet t = (Triplet)o;
          
          Object thisOne = this.getOne();
          Object thisTwo = this.getTwo();
          Object thisThree = this.getThree();
          
          Object otherOne = t.getOne();
          Object otherTwo = t.getTwo();
          Object otherThree = t.getThree();
          
          if (thisOne == null && otherOne != null)
            return false;
          
          if (otherOne == null && thisOne != null)
            return false;
          
          if (thisOne != null && !thisOne.equals(otherOne))
            return false;
          
          if (thisTwo == null && otherTwo != null)
            return false;
          
          if (otherTwo == null && thisTwo != null)
            return false;
          
          if (thisTwo != null && !thisTwo.equals(otherTwo))
            return false;
          
          if (thisThree == null && otherThree != null)
            return false;
          
          if (otherThree == null && thisThree != null)
            return false;
          
          if (thisThree != null && !thisThree.equals(otherThree))
            return false;
          
          return true;
        }
        
        return false;
      }
      
      
      @Override
      public int hashCode()
      {
        Object one = getOne();
        Object two = getTwo();
        Object three = getThree();
        
        // Adds 13 times the third hash to the Pair weighting; nulls add nothing.
        int ret = 0;
        
        if (one != null)
          ret += 7 * one.hashCode();
        
        if (two != null)
          ret += 11 * two.hashCode();
        
        if (three != null)
          ret += 13 * three.hashCode();
        
        return ret;
      }
      
      private First  _one;
      private Second _two;
      private Third  _three;
    }

    
    /** 
     * Walks a directory for resources that appear in the local file system.
     * @param dir
     * @param handler
     * @throws IOException
     */
    public static void walkDirectoryForResources(File dir, SkinReference.ResourceHandler handler)
    throws IOException
    {
      // The root is passed as both arguments, so the name of every nested file is computed
      // relative to it.
      _walkResourcesHelper(dir, dir, handler);
    }
    
    
    private static void _walkResourcesHelper(
                                  File original,
                                  File source, 
                                  SkinReference.ResourceHandler handler) throws IOException
    {
      String filename = ResourceUtils.getRelativePath(original, source);
      
      if (source.isDirectory()) // This should always be a directory when passed in initially
      {
        // File.list gives no guaranteed order, so handlers may see files in any order; the
        // traversal is depth-first.
        String [] children = source.list();
        
        for (int i = 0; i < children.length; i++)
        {
          // Walk all of the children
          _walkResourcesHelper(original, new File(source, children[i]), 
                               handler);
        }
        // Directories themselves are never passed to the handler, so empty folders produce no
        // calls.
        return; // We're done here. Don't try to create anything.
      } 
      
      // At this point, we have a non-directory of some sort.
      InputStream in = new FileInputStream(source);
      // The opened stream is handed to the handler, and closing it is left to the handler.
      handler.handleResource(filename, in);
    }

    
    
    // --------------------------------------------
    // Miscellaneous Fields and Methods
    // --------------------------------------------
    
    /**
     * Returns a random character. 
     * @return
     */
    private static char _randomChar()
    {
      // Picks a value from 0 to 51: values below 26 map onto A-Z and the rest onto a-z. For
      // example, 3 gives D and 27 gives b.
      int rnd = (int)(Math.random() * 52); // we have: A-Z, a-z
      char base = (rnd < 26) ?
           'A' : 'a';
      return (char)(base + rnd % 26);
    }

    private RepositoryUtils()
    {
    }
    
    /**
     * Read once at class load and used for every line that copyCss and convertToStream write.
     */
    private static String _LINE_SEP = System.getProperty("line.separator");    
    /**
     * One generator seeded from the clock and shared by every generateRandomString call.
     */
    private static final Random _RAND = new Random(System.currentTimeMillis());
    
    
  }
