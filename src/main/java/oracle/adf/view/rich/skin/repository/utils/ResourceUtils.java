package oracle.adf.view.rich.skin.repository.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.adf.view.rich.skin.repository.SaveOptions;

/**
 * Helpers for the streams, files and archives of skin resources.
 */
public final class ResourceUtils
{
  /**
   * Returns a stream on the CSS to save: the stream of the CSS URI when one is
   * set, else the CSS contents, or null when neither is set.
   */
  public static InputStream getStreamForCss(SaveOptions options)
    throws IOException
  {
    URI cssUri = options.getCssUri();
    // A CSS URI wins over CSS contents when both are set.
    if (cssUri != null)
      return cssUri.toURL().openStream();

    String cssContents = options.getCssContents();
    if (cssContents != null)
      return new ByteArrayInputStream(cssContents.getBytes());

    return null;
  }

  /**
   * Copies the input to the output, then closes both.
   */
  public static void copy(InputStream in, OutputStream out)
    throws IOException
  {
    try
    {
      _pipe(in, out);
    }
    finally
    {
      // The nested finally closes the output even when closing the input throws.
      try
      {
        in.close();
      }
      finally
      {
        out.close();
      }
    }
  }

  /**
   * Deletes a file, or a folder with all it holds.
   */
  public static void deleteSubdirectory(File file)
  {
    // listFiles gives null for a plain file, which ends the recursion; children go first because a
    // folder is deleted only once empty.
    File[] children = file.listFiles();
    if (children != null)
    {
      for (File child : children)
      {
        deleteSubdirectory(child);
      }
    }

    file.delete();
  }

  /**
   * Extracts the entries of the archive into the folder, then closes the archive;
   * an entry whose path leads outside the folder fails the extraction.
   */
  public static void unzipToDir(ZipInputStream zipIn, File dir)
    throws IOException
  {
    try
    {
      for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry())
      {
        File target = new File(dir, entry.getName());
        // Both sides are normalized, so an entry such as "../skin.srm" resolves outside the folder
        // and is refused before anything is written. Path.startsWith compares whole name elements,
        // so a sibling "repos2" does not pass for "repos".
        if (!target.toPath().normalize().startsWith(dir.toPath().normalize()))
          throw new IOException("The archive entry " + entry.getName() + " is outside the folder.");

        if (entry.isDirectory())
        {
          target.mkdirs();
          continue;
        }

        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try
        {
          // _pipe leaves zipIn open because the loop goes on reading entries from it; copy would
          // close it.
          _pipe(zipIn, out);
        }
        finally
        {
          out.close();
        }
      }
    }
    finally
    {
      zipIn.close();
    }
  }

  /**
   * Writes the files under the folder into the archive, named by their paths
   * relative to the folder.
   */
  public static void zipDirectory(File dir, ZipOutputStream zipOut)
    throws IOException
  {
    _zipFiles(dir, dir, zipOut);
  }

  /**
   * Copies the folder with all it holds into the target folder.
   */
  public static void copyDirectory(File source, File target)
    throws IOException
  {
    if (source.isDirectory())
    {
      target.mkdirs();
      for (File child : source.listFiles())
      {
        copyDirectory(child, new File(target, child.getName()));
      }
    }
    else
    {
      InputStream in = new FileInputStream(source);
      try
      {
        copy(in, new FileOutputStream(target));
      }
      finally
      {
        // copy already closes the input; this close covers a FileOutputStream that fails to open
        // before copy runs.
        in.close();
      }
    }
  }

  /**
   * Returns the path of the file relative to the base folder, with '/'
   * separators ("" for the base itself).
   */
  public static String getRelativePath(File base, File file)
  {
    String basePath = base.getAbsolutePath();
    String filePath = file.getAbsolutePath();
    if (filePath.equals(basePath))
      return "";

    // The file must lie under the base: base "/r" and file "/r/images/a.png" give "images/a.png".
    return filePath.substring(basePath.length() + 1).replace(File.separatorChar, '/');
  }

  private static void _zipFiles(File base, File file, ZipOutputStream zipOut)
    throws IOException
  {
    // Folders add no entry of their own, so an empty folder is left out of the archive.
    if (file.isDirectory())
    {
      for (File child : file.listFiles())
      {
        _zipFiles(base, child, zipOut);
      }
      return;
    }

    zipOut.putNextEntry(new ZipEntry(getRelativePath(base, file)));
    InputStream in = new FileInputStream(file);
    try
    {
      _pipe(in, zipOut);
    }
    finally
    {
      in.close();
    }
    zipOut.closeEntry();
  }

  private static void _pipe(InputStream in, OutputStream out)
    throws IOException
  {
    byte[] buffer = new byte[_BUFFER_SIZE];
    for (int read = in.read(buffer); read != -1; read = in.read(buffer))
    {
      out.write(buffer, 0, read);
    }
  }

  private ResourceUtils()
  {
  }

  private static final int _BUFFER_SIZE = 4096;
}
