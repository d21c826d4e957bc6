/*
 * Runs the example web application in an embedded Jetty against a file skin repository in a
 * temporary folder, then checks it from the outside over HTTP and JMX and from the inside as
 * application code. The class setup sets the repository properties, starts the server, saves one
 * skin through the API, and only then sends the first page request. Each test then runs on a
 * thread that carries the webapp's class loader and a faces request. That thread state is set up
 * in enterApplication and undone in leaveApplication, which must run in that order.
 */
package oracle.adfinternal.view.rich.skin.repository.integ;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.context.FacesContext;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.adf.view.rich.skin.repository.CreateOptions;
import oracle.adf.view.rich.skin.repository.FacesTestSupport;
import oracle.adf.view.rich.skin.repository.SaveOptions;
import oracle.adf.view.rich.skin.repository.SkinMatcher;
import oracle.adf.view.rich.skin.repository.SkinReference;
import oracle.adf.view.rich.skin.repository.SkinRepository;
import oracle.adf.view.rich.skin.repository.monitor.Monitor;
import oracle.adf.view.rich.skin.repository.monitor.MonitorFactory;
import oracle.adfinternal.view.rich.skin.repository.mbean.SkinRepositoryMonitorMBean;

import org.apache.myfaces.trinidad.skin.Skin;
import org.apache.myfaces.trinidad.skin.SkinMetadata;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static oracle.adf.view.rich.skin.repository.FacesTestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The example application (example/) in an
 * embedded Jetty on a free loopback port, configured as jetty:run configures it.
 */
public class ExampleApplicationTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startApplication()
    throws Exception
  {
    // Set before the server starts; the monitor test later expects the type "file" and a
    // description naming this folder.
    System.setProperty("skins.type", "file");
    System.setProperty("skins.dir", tmp.newFolder("repository").getAbsolutePath());

    _server = new Server();
    // No port is set on the connector, so it binds a free one; the real number is known only after
    // start.
    ServerConnector connector = new ServerConnector(_server);
    connector.setHost("127.0.0.1");
    _server.addConnector(connector);
    _webapp = new WebAppContext("example", "/example");
    // With parent-first loading, the webapp and the test use the same repository classes from the
    // test classpath.
    _webapp.setParentLoaderPriority(true);
    _webapp.setConfigurationClasses(new String[]
    {
      "org.eclipse.jetty.webapp.WebInfConfiguration",
      "org.eclipse.jetty.webapp.WebXmlConfiguration",
      "org.eclipse.jetty.webapp.MetaInfConfiguration",
      "org.eclipse.jetty.plus.webapp.EnvConfiguration",
      "org.eclipse.jetty.plus.webapp.PlusConfiguration",
      "org.eclipse.jetty.webapp.JettyWebXmlConfiguration"
    });
    _server.setHandler(_webapp);
    _server.start();
    _base = "http://127.0.0.1:" + connector.getLocalPort();

    // the skin of the page, saved through the API before Trinidad starts with the first request
    ExampleApplicationTest application = new ExampleApplicationTest();
    // JUnit does not run @Before for static setup, so a throwaway instance enters the application
    // by hand; its _loader field holds the loader to restore.
    application.enterApplication();
    try
    {
      SkinReference skin = SkinRepository.getCurrentInstance().createSkin(
        CreateOptions.builder().family("example").version("1.0").extendsSkin("simple.desktop").build());
      skin.save(SaveOptions.builder()
                           .cssContents(".RepositoryRule { color: #123456; background-image: url(images/x.png) }")
                           .resourcesUri(zip(tmp.newFile("r1.zip"), "images/x.png", "first").toURI()).build());
    }
    finally
    {
      application.leaveApplication();
    }
    // This first request starts Trinidad, and the example skin already exists by then.
    _get("/example/index.xhtml");
  }

  @AfterClass
  public static void stopApplication()
    throws Exception
  {
    // The assertion after stop checks that the monitor MBean is gone once the webapp shuts down.
    _server.stop();
    // the monitor is unregistered at shutdown
    assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(_MONITOR)));
  }

  /**
   * Acts as application code in a request of the running application: a faces
   * context on its servlet context, on a thread with its class loader.
   */
  @Before
  public void enterApplication()
  {
    // Kept so that leaveApplication can put back the loader that the test runner's thread had.
    _loader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(_webapp.getClassLoader());
    FacesTestSupport.enterRequest(_webapp.getServletContext());
  }

  @After
  public void leaveApplication()
  {
    // The faces request ends before the loader is restored, so it is torn down with the webapp's
    // loader still current.
    FacesTestSupport.endRequest();
    Thread.currentThread().setContextClassLoader(_loader);
  }

  /** Over HTTP: the page, its generated style sheet and the skin's image. */
  @Test
  public void pageIsRenderedWithRepositorySkin()
    throws Exception
  {
    SkinReference skin = SkinRepository.getCurrentInstance().getSkin(SkinMatcher.builder().family("example").build());
    String page = _get("/example/index.xhtml");
    assertTrue(page, page.contains("Rendered with the skin 'example'"));
    // Captures the context-relative href of the generated style sheet, for example
    // "/example/adf/styles/cache/....css".
    Matcher css = Pattern.compile("href=\"(/example/adf/styles/cache/[^\"]+)\"").matcher(page);
    assertTrue(page, css.find());

    String styles = _get(css.group(1));
    assertTrue(styles, styles.contains("#123456"));
    // Takes the image URL up to the first ')' or ';' after "/example/adfsr/".
    Matcher image = Pattern.compile("url\\((/example/adfsr/[^);]+)").matcher(styles);
    assertTrue(styles, image.find());
    // The resource path ends with the skin's guid and then the zip entry name, with its slash
    // encoded as %2F.
    assertTrue(image.group(1), image.group(1).endsWith("/" + skin.getGuid() + "/images%2Fx.png"));
    HttpURLConnection connection = _open(image.group(1));
    assertEquals(200, connection.getResponseCode());
    assertEquals("image/png", connection.getContentType());
    assertEquals("first", _read(connection));

    // a change of another skin leaves the resource of this one readable
    URL resource = new SkinRepositoryResourceLoader().getResource(image.group(1).substring("/example".length()));
    SkinReference other = SkinRepository.getCurrentInstance().createSkin(
      CreateOptions.builder().family("other").version("1.0").extendsSkin("simple.desktop").save(true).build());
    other.save(SaveOptions.builder().cssContents(".b{}").build());
    assertEquals("first", FacesTestSupport.read(resource.openStream()));

    // A new resources zip replaces the entry, so the same URL now serves "second".
    skin.save(SaveOptions.builder().resourcesUri(zip(tmp.newFile("r2.zip"), "images/x.png", "second").toURI()).build());
    assertEquals("second", _get(image.group(1)));
    skin.delete();
    // Once the skin is deleted, its resource URL answers 404.
    assertEquals(404, _open(image.group(1)).getResponseCode());
  }

  /** The monitor MBean registered at start answers through JMX and MonitorFactory. */
  @Test
  public void monitorAnswersThroughJmx()
    throws Exception
  {
    // save(true) stores the skin when it is created, so it is on disk for the monitor to list.
    SkinRepository.getCurrentInstance().createSkin(
      CreateOptions.builder().family("monitored").version("1.0").extendsSkin("simple.desktop").save(true).build());

    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    assertTrue(mbs.isRegistered(new ObjectName(_MONITOR)));
    SkinRepositoryMonitorMBean monitor =
      JMX.newMBeanProxy(mbs, new ObjectName(_MONITOR), SkinRepositoryMonitorMBean.class);
    assertTrue(monitor.isSkinRepositoryActive());
    assertEquals("file", monitor.getType());
    assertEquals("File skin repository located at " + System.getProperty("skins.dir"),
                 monitor.getSkinRepositoryTypeDescription());
    // Skin ids join family and version with an underscore: "monitored" and "1.0" give
    // "monitored_1.0".
    assertTrue(monitor.getSkinReferenceIds().contains("monitored_1.0"));
    Map<String, String> info = monitor.getSkinReferenceProperties("monitored_1.0");
    assertEquals("simple.desktop", info.get("extends"));
    // The reported path is the skin's directory under skins.dir, named by its id.
    assertEquals(new File(System.getProperty("skins.dir"), "monitored_1.0").getPath(), info.get("path"));

    // Takes the first extra command, which must be "paths", and runs it with no parameters.
    Monitor.MonitorCommand paths = monitor.getAdditionalCommands().iterator().next();
    assertEquals("paths", paths.getCommand());
    Monitor.MonitorCommandResult<?> result =
      monitor.runCommand(paths, new HashMap<Monitor.MonitorCommandParameter, String>());
    // The result of "paths" is a map keyed by skin id.
    assertTrue(((Map<?, ?>) result.getResult()).containsKey("monitored_1.0"));

    // The application name "example" is the same one as AppName in the MBean name.
    Collection<String> apps = MonitorFactory.getApplicationMonitors();
    assertTrue(apps.toString(), apps.contains("example"));
    assertTrue(MonitorFactory.createMonitor().getSkinReferenceIds().contains("monitored_1.0"));
  }

  /** The provider's cache of Trinidad skins. */
  @Test
  public void skinProviderCachesTrinidadSkins()
    throws Exception
  {
    SkinRepository repos = SkinRepository.getCurrentInstance();
    SkinRepositorySkinProvider provider = new SkinRepositorySkinProvider();
    // The bound is inclusive, so this makes 11 skins, cached0 through cached10.
    for (int i = 0; i <= 10; i++)
    {
      repos.createSkin(CreateOptions.builder().family("cached" + i).version("1.0").extendsSkin("simple.desktop")
                                    .save(true).build());
    }

    Skin first = _skin(provider, "cached0");
    assertEquals("simple.desktop", first.getBaseSkin().getId());
    assertEquals(repos.getSkin(SkinMatcher.builder().family("cached0").build()).getStylesheetId(),
                 first.getStyleSheetName());
    // A second lookup of the same family gives the cached instance back.
    assertSame(first, _skin(provider, "cached0"));

    // The flag is cleared first, so isDirty below can only be true if the save marked it.
    first.setDirty(false);
    // The pause puts the save at a later clock time than the moment the skin was cached.
    Thread.sleep(5);
    repos.getSkin(SkinMatcher.builder().family("cached0").build()).save(SaveOptions.builder().cssContents(".a{}").build());
    // A save keeps the cached instance and only marks it dirty.
    assertSame(first, _skin(provider, "cached0"));
    assertTrue(first.isDirty());

    // past the high-water mark the least recently used skins are dropped
    for (int i = 1; i <= 10; i++)
    {
      // The pauses give each access its own time, so the least recently used skin is well defined.
      Thread.sleep(5);
      _skin(provider, "cached" + i);
    }
    // After ten other families are read, cached0 is the least recently used skin and has been
    // dropped, so a new instance comes back.
    assertNotSame(first, _skin(provider, "cached0"));
    assertFalse(provider.getSkinMetadata(FacesContext.getCurrentInstance().getExternalContext()).isEmpty());
  }

  private static Skin _skin(SkinRepositorySkinProvider provider, String family)
  {
    // The metadata names only the family; the provider resolves the rest.
    return provider.getSkin(FacesContext.getCurrentInstance().getExternalContext(),
                            new SkinMetadata.Builder().family(family).build());
  }

  private static HttpURLConnection _open(String path)
    throws IOException
  {
    // Paths are absolute and include the context path, for example "/example/index.xhtml".
    return (HttpURLConnection) new URL(_base + path).openConnection();
  }

  private static String _get(String path)
    throws IOException
  {
    HttpURLConnection connection = _open(path);
    // The path is the failure message, so a non-200 answer names the request that failed.
    assertEquals(path, 200, connection.getResponseCode());
    return _read(connection);
  }

  private static String _read(HttpURLConnection connection)
    throws IOException
  {
    return FacesTestSupport.read(connection.getInputStream());
  }

  /**
   * Per instance, written by enterApplication and read by leaveApplication of the same test.
   */
  private ClassLoader _loader;

  private static Server _server;
  private static WebAppContext _webapp;
  private static String _base;

  /**
   * The platform MBean name of the example application's monitor; AppName matches the webapp's
   * context name.
   */
  private static final String _MONITOR = "oracle.adf.view.rich:Name=SkinRepository,AppName=example";
}
