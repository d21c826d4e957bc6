package oracle.adf.view.rich.skin.repository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.apache.myfaces.test.mock.MockExternalContext;
import org.apache.myfaces.test.mock.MockFacesContext;
import org.apache.myfaces.test.mock.MockHttpServletRequest;
import org.apache.myfaces.test.mock.MockHttpServletResponse;
import org.apache.myfaces.test.mock.MockServletContext;

/**
 * Sets up a faces request of a web application (a mock servlet context with
 * the given context parameters and a temp dir) as the repository API expects.
 */
public final class FacesTestSupport
{
  /**
   * Starts a faces request in a new web application; params are name, value pairs.
   */
  public static void startRequest(File tempDir, String... params)
  {
    MockServletContext sc = new MockServletContext();
    // The standard servlet attribute for the container's temp dir; the repository puts its default
    // folder and cached files under it.
    sc.setAttribute("javax.servlet.context.tempdir", tempDir);
    // params must have an even length; an odd one throws ArrayIndexOutOfBoundsException on the
    // last name.
    for (int i = 0; i < params.length; i += 2)
    {
      sc.addInitParameter(params[i], params[i + 1]);
    }
    enterRequest(sc);
  }

  /**
   * Starts another faces request in the web application of the servlet context.
   */
  public static void enterRequest(ServletContext sc)
  {
    // The old FacesContext is released first, so the new mock, which becomes current when
    // constructed, replaces it.
    endRequest();
    new MockFacesContext(new MockExternalContext(sc, new MockHttpServletRequest(), new MockHttpServletResponse()));
  }

  public static void endRequest()
  {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc != null)
      fc.release();
  }

  public static String read(InputStream in)
    throws IOException
  {
    try
    {
      StringBuilder text = new StringBuilder();
      byte[] buffer = new byte[4096];
      for (int read = in.read(buffer); read != -1; read = in.read(buffer))
      {
        text.append(new String(buffer, 0, read, "UTF-8"));
      }
      return text.toString();
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Writes a zip with one entry a name, content pair.
   */
  public static File zip(File zipFile, String... entries)
    throws IOException
  {
    // entries are name, content pairs written as UTF-8; an odd count throws on the last name.
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
    for (int i = 0; i < entries.length; i += 2)
    {
      out.putNextEntry(new ZipEntry(entries[i]));
      out.write(entries[i + 1].getBytes("UTF-8"));
      out.closeEntry();
    }
    out.close();
    return zipFile;
  }

  public static File write(File file, String contents)
    throws IOException
  {
    // Files.write does not create missing parent folders, so they are created first.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), contents.getBytes("UTF-8"));
    return file;
  }

  private FacesTestSupport()
  {
  }
}
