package oracle.adf.view.rich.skin.repository.utils;

import java.util.regex.Matcher;

import oracle.adfinternal.view.rich.skin.repository.RepositoryConstants;
import oracle.javatools.util.Tuple;

public final class DecodingUtils
  {
    /**
     * From the content of a line, pulls out the contents of the URL in the line,
     * or null if the line holds no URL.
     */
    public static String getCssUrlPath(String line)
    {
      Matcher m = RepositoryConstants.SINGLE_URL.matcher(line);
      // matches() needs the whole line to fit the pattern, so a line without "url(" yields null.
      if (!m.matches())
        return null;
      
      return m.group(1);
    }

    /**
     * From a path, will obtain the GUID and the resource path of that item. Will return null if
     * it does not match the format of this input path. The elements will be in Tuple2 (guid, resource_path) 
     * order.
     */
    public static Tuple<String, String> decodeSkinReferenceCssPath(String encodedPath)
    {
      Matcher m = RepositoryConstants.SKR_PATTERN.matcher(encodedPath);
      
      // Only paths starting with "/adfsr/" and followed by at least three more segments decode;
      // anything else returns null.
      if (!m.matches())
        return null;      
      
      return new Tuple<String, String>(m.group(1), m.group(2));
    }

    private DecodingUtils(){}

  }
