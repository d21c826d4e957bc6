/*
 * Each test runs in its own faces request whose servlet context names the "file" repository type
 * and a repository folder under a JUnit temporary folder, so every test starts from an empty
 * store. Skins are created through CreateOptions and filled through SaveOptions, and the results
 * are checked both through the SkinReference API and by looking at the files under the repository
 * folder. Starting a second request with the same parameters yields a new repository instance,
 * which is how the tests show that saved skins, metadata and the active skin come back from the
 * folder. Listeners, GUID strings and TransferUtils are checked against the same setup.
 */
package oracle.adf.view.rich.skin.repository;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import oracle.adf.view.rich.skin.repository.event.SkinReferenceEvent;
import oracle.adf.view.rich.skin.repository.event.SkinRepositoryEventListener;
import oracle.adf.view.rich.skin.repository.exception.CreateException;
import oracle.adf.view.rich.skin.repository.exception.UpdateException;
import oracle.adf.view.rich.skin.repository.file.LocationStrategy;
import oracle.adf.view.rich.skin.repository.monitor.MonitorSupportFeature;
import oracle.adf.view.rich.skin.repository.utils.TransferUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static oracle.adf.view.rich.skin.repository.FacesTestSupport.read;
import static oracle.adf.view.rich.skin.repository.FacesTestSupport.startRequest;
import static oracle.adf.view.rich.skin.repository.FacesTestSupport.write;
import static oracle.adf.view.rich.skin.repository.FacesTestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The "file" repository, reached as an application
 * reaches it: SkinRepository.getCurrentInstance() in a faces request.
 */
public class FileSkinRepositoryTest
{
  /**
   * The rule removes every folder and file made through it after each test, so repository folders,
   * resources and archives never carry over between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void setUp()
    throws Exception
  {
    // The repository folder and the servlet temp dir are kept apart so that a test can tell from
    // the description which of the two the repository chose.
    _reposDir = tmp.newFolder("repos");
    _tempDir = tmp.newFolder("servlet-temp");
    // The parameters are name, value pairs: the repository type "file" and the path of the
    // repository folder.
    startRequest(_tempDir, _TYPE, "file", _PATH, _reposDir.getPath());
  }

  @After
  public void tearDown()
  {
    // Releasing the current FacesContext leaves no request behind for the next test's
    // startRequest.
    FacesTestSupport.endRequest();
  }

  /** The type chooses the provider; a location strategy or the temp dir stands in for a missing path. */
  @Test
  public void repositoryIsChosenFromContextParameters()
    throws Exception
  {
    // The monitor description ends with the configured path, which shows the path parameter was
    // used as given.
    assertTrue(_description().endsWith(_reposDir.getPath()));

    // The type "db" gives no repository, and neither does a request with no type parameter at all.
    startRequest(_tempDir, _TYPE, "db");
    assertNull(SkinRepository.getCurrentInstance());
    startRequest(_tempDir);
    assertNull(SkinRepository.getCurrentInstance());

    // Without a path, the strategy class named by this parameter chooses the location;
    // TestLocationStrategy below answers "strategy" under the servlet temp dir.
    startRequest(_tempDir, _TYPE, "file", "oracle.adf.view.rich.SKIN_REPOSITORY_FILE_STRATEGY",
                 TestLocationStrategy.class.getName());
    assertEquals("File skin repository located at " + new File(_tempDir, "strategy"), _description());

    // With neither a path nor a strategy, the repository falls back to "skinning-repository" under
    // the servlet temp dir.
    startRequest(_tempDir, _TYPE, "file");
    assertEquals("File skin repository located at " + new File(_tempDir, "skinning-repository"), _description());
  }

  /** createSkin and its checks. */
  @Test
  public void createSkinChecksItsOptions()
    throws Exception
  {
    SkinRepository repos = SkinRepository.getCurrentInstance();
    // Options without an extended skin fail with Reason.OTHER.
    _assertCreateFails(repos, CreateOptions.builder().family("blue").version("1.0"), CreateException.Reason.OTHER);
    // The family "my skin", which holds a space, gives an id that is refused as INVALID_SKIN_ID.
    _assertCreateFails(repos, _options("my skin"), CreateException.Reason.INVALID_SKIN_ID);

    // The id is the family and version joined by an underscore: "blue" and "1.0" give "blue_1.0".
    // Because of save(true), the CSS file is written under the repository folder, and getSkin
    // hands back the very same reference.
    SkinReference created = repos.createSkin(_options("blue").save(true).build());
    assertEquals("blue_1.0", created.getId());
    assertSame(created, repos.getSkin(SkinMatcher.builder().id("blue_1.0").build()));
    assertTrue(new File(_reposDir, "blue_1.0/skin.css").exists());

    // A second skin with the same family and version fails as a duplicate unless returnExisting is
    // set, in which case the existing reference comes back.
    _assertCreateFails(repos, _options("blue"), CreateException.Reason.DUPLICATE_SKIN);
    assertSame(created, repos.createSkin(_options("blue").returnExisting(true).build()));
    // returnExisting does not help when the options differ from the existing skin: here it extends
    // "other.desktop" instead of "simple.desktop".
    _assertCreateFails(repos, _options("blue").extendsSkin("other.desktop").returnExisting(true),
                       CreateException.Reason.DUPLICATE_SKIN);

    // Without save(true), the reference is returned with its options, but the repository cannot
    // find it.
    SkinReference unsaved = repos.createSkin(_options("green").build());
    assertNull(repos.getSkin(SkinMatcher.builder().family("green").build()));
    assertEquals("simple.desktop", unsaved.getExtends());
  }

  /** Save CSS, metadata and resources, then read them back. */
  @Test
  public void savedSkinIsReadBack()
    throws Exception
  {
    SkinRepository repos = SkinRepository.getCurrentInstance();
    SkinReference skin = repos.createSkin(_options("blue").build());
    File resources = tmp.newFolder("res");
    write(new File(resources, "images/a.png"), "png-a");
    File css = write(tmp.newFile("skin.css"), _CSS);
    // The boolean of metadata() chooses merging: a later save with true keeps "author" and adds
    // "k", while a save with false replaces the whole map.
    skin.save(SaveOptions.builder().cssUri(css.toURI()).resourcesUri(resources.toURI())
                        .metadata(Collections.singletonMap("author", "me"), true).build());

    String saved = read(skin.getCss().openInputStream());
    // A relative url is rewritten to /adfsr/, a number, the skin GUID and the resource path with
    // its '/' encoded as %2F; the http and absolute-path urls are left as they were.
    Matcher m = Pattern.compile("url\\(/adfsr/\\d+/([^/]+)/images%2Fa\\.png\\)").matcher(saved);
    assertTrue(saved, m.find());
    assertEquals(skin.getGuid().toString(), m.group(1));
    assertTrue(saved.contains("url(http://example.com/b.png)"));
    assertTrue(saved.contains("url(/absolute/c.png)"));

    // resolveResource gives a URI of the stored copy; a path that is not stored, or one that
    // climbs out of the resources with "..", gives null.
    assertEquals("png-a", read(skin.resolveResource("images/a.png").toURL().openStream()));
    assertNull(skin.resolveResource("images/none.png"));
    assertNull(skin.resolveResource("../skin.srm"));

    // The resources of a zip are added to those already stored, so both images exist afterwards,
    // while the CSS is replaced by the given contents.
    skin.save(SaveOptions.builder().cssContents(".x{color:red}").metadata(Collections.singletonMap("k", "v"), true)
                        .resourcesUri(zip(tmp.newFile("r.zip"), "images/z.png", "png-z").toURI()).build());
    assertEquals("me", skin.getMetadata().get("author"));
    assertEquals("v", skin.getMetadata().get("k"));
    assertEquals(".x{color:red}", read(skin.getCss().openInputStream()).trim());
    // _resources keeps the paths in a TreeMap, so the key list comes out sorted.
    assertEquals("[images/a.png, images/z.png]", _resources(skin).keySet().toString());

    skin.save(SaveOptions.builder().metadata(Collections.singletonMap("k", "w"), false).build());
    assertEquals(Collections.singletonMap("k", "w"), skin.getMetadata());

    // a save that cannot be completed is reported to the caller
    try
    {
      // A resources URI that does not exist makes the save throw UpdateException.
      skin.save(SaveOptions.builder().resourcesUri(new File(tmp.getRoot(), "missing").toURI()).build());
      fail("saved");
    }
    catch (UpdateException e)
    {
      // The metadata are unchanged after the failed save.
      assertEquals(Collections.singletonMap("k", "w"), skin.getMetadata());
    }
  }

  /** Find skins, also from a new repository on the same folder, with the active skin. */
  @Test
  public void skinsAreFoundAgainByANewRepository()
    throws Exception
  {
    SkinRepository repos = SkinRepository.getCurrentInstance();
    SkinReference blue = repos.createSkin(_options("blue").save(true).build());
    // The collection taken here keeps its one skin even after blue 2.0 is created, so getSkins
    // returns a snapshot.
    Collection<SkinReference> skins = repos.getSkins();
    repos.createSkin(CreateOptions.builder().family("blue").version("2.0").extendsSkin("simple.desktop")
                                  .save(true).build());
    assertEquals(1, skins.size());
    blue.save(SaveOptions.builder().metadata(Collections.singletonMap("k", "v"), true).build());
    blue.activate();
    assertEquals("blue_1.0", repos.getActiveSkin().getSkinId());

    assertSame(blue, repos.getSkin(SkinMatcher.builder().family("blue").version("1.0").build()));
    // A family alone matches, even though two blue skins exist now, while an id and a family that
    // contradict each other match nothing.
    assertNotNull(repos.getSkin(SkinMatcher.builder().family("blue").build()));
    assertNull(repos.getSkin(SkinMatcher.builder().id("blue_1.0").family("red").build()));
    assertSame(blue, repos.getSkin(blue.getGuid()));

    // Same parameters in a new request: a new repository instance that has to read the active
    // skin, both skins and their metadata back from the folder.
    startRequest(_tempDir, _TYPE, "file", _PATH, _reposDir.getPath());
    SkinRepository restarted = SkinRepository.getCurrentInstance();
    assertFalse(restarted == repos);
    SkinRepository.ActiveSkinDescriptor active = restarted.getActiveSkin();
    assertEquals("blue_1.0 blue 1.0",
                 active.getSkinId() + " " + active.getSkinFamily() + " " + active.getSkinVersion());
    assertEquals(2, restarted.getSkins().size());
    SkinReference found = restarted.getSkin(SkinMatcher.builder().id("blue_1.0").build());
    assertEquals("v", found.getMetadata().get("k"));
    assertEquals("simple.desktop", found.getExtends());
  }

  /** Delete, and the events to a repository listener and a global listener. */
  @Test
  public void listenersHearCreateUpdateDelete()
    throws Exception
  {
    SkinRepository repos = SkinRepository.getCurrentInstance();
    List<String> events = new ArrayList<String>();
    // Both recorders write into one list, so it shows the events of the repository listener and
    // the global listener together.
    _Recorder local = new _Recorder(events, "local");
    _Recorder global = new _Recorder(events, "global");
    repos.addListener(local);
    SkinRepository.addGlobalListener(global);

    SkinReference skin = repos.createSkin(_options("blue").save(true).build());
    skin.save(SaveOptions.builder().cssContents(".a{}").build());
    skin.delete();

    // Only the sets of the first two and the last two events are compared, because the order
    // between the local and the global listener is not fixed by the test.
    assertEquals("[global CREATED, local CREATED]", _sorted(events.subList(0, 2)));
    assertTrue(events.contains("local UPDATED") && events.contains("global UPDATED"));
    assertEquals("[global DELETED, local DELETED]", _sorted(events.subList(events.size() - 2, events.size())));
    assertNull(repos.getSkin(SkinMatcher.builder().id("blue_1.0").build()));
    // Deleting the skin also removes its CSS file from the repository folder.
    assertFalse(new File(_reposDir, "blue_1.0/skin.css").exists());

    repos.removeListener(local);
    SkinRepository.removeGlobalListener(global);
    events.clear();
    // After both listeners are removed, a create reaches neither of them.
    repos.createSkin(_options("red").save(true).build());
    assertTrue(events.isEmpty());

    startRequest(_tempDir, _TYPE, "file", _PATH, _reposDir.getPath());
    // The new repository sees only red, so the deletion of blue took effect in the folder.
    assertEquals(1, SkinRepository.getCurrentInstance().getSkins().size());
  }

  /** A GUID's string is restored; one of another repository folder is refused. */
  @Test
  public void skinGuidIsRestored()
    throws Exception
  {
    SkinRepository repos = SkinRepository.getCurrentInstance();
    SkinReference skin = repos.createSkin(_options("blue").save(true).build());
    String guidStr = skin.getGuid().toString();

    // The GUID string restores to an equal GUID that leads back to the same repository and skin
    // reference.
    SkinGuid restored = SkinRepository.restoreSkinGuid(guidStr);
    assertEquals(skin.getGuid(), restored);
    assertSame(repos, SkinRepository.getRepository(restored));
    assertSame(skin, repos.getSkin(restored));
    assertEquals("skinRepository://" + guidStr + ".css", skin.getStylesheetId());

    // A string holding an extra "__ADFSR__" part is refused, and so is this string with its other
    // parts.
    assertNull(SkinRepository.restoreSkinGuid(guidStr.replace("blue", "a__ADFSR__b")));
    assertNull(SkinRepository.restoreSkinGuid("mds-repository__ADFSR__x__ADFSR__1"));
    startRequest(_tempDir, _TYPE, "file", _PATH, tmp.newFolder("other").getPath());
    // After a request on another repository folder, the GUID string of the first folder no longer
    // restores.
    assertNull(SkinRepository.restoreSkinGuid(guidStr));
  }

  /** A skin is copied into another skin, with its CSS paths made relative again. */
  @Test
  public void transferCopiesCssMetadataAndResources()
    throws Exception
  {
    SkinRepository repos = SkinRepository.getCurrentInstance();
    SkinReference from = repos.createSkin(_options("blue").build());
    from.save(SaveOptions.builder().cssContents(_CSS).metadata(Collections.singletonMap("k", "v"), true)
                        .resourcesUri(zip(tmp.newFile("r.zip"), "images/a.png", "png-a").toURI()).build());
    SkinReference to = repos.createSkin(_options("red").build());

    // The target skin gets the CSS, metadata and resources of the source skin.
    TransferUtils.transfer(from, to);

    String css = read(to.getCss().openInputStream());
    Matcher m = Pattern.compile("url\\((/adfsr/[^)]+)\\)").matcher(css);
    assertTrue(css, m.find());
    assertEquals("/adfsr/", m.group(1).substring(0, 7));
    // The url is decoded because the resource path inside it carries %2F; decoded, it must end
    // with the target skin's GUID, not the source's.
    String path = URLDecoder.decode(m.group(1), "UTF-8");
    assertTrue(path, path.endsWith("/" + to.getGuid() + "/images/a.png"));
    assertEquals("v", to.getMetadata().get("k"));
    assertEquals("png-a", _resources(to).get("images/a.png"));

    File copied = tmp.newFolder("copied");
    // copyResources writes the resources into the folder under their relative paths.
    TransferUtils.copyResources(from, copied);
    assertTrue(new File(copied, "images/a.png").exists());
  }

  /**
   * Named by its class in the strategy context parameter of
   * repositoryIsChosenFromContextParameters.
   */
  public static class TestLocationStrategy
    extends LocationStrategy
  {
    @Override
    public File getLocation(ServletContext sc)
    {
      // Places the repository in "strategy" under the folder held in the servlet temp dir
      // attribute.
      return new File((File) sc.getAttribute("javax.servlet.context.tempdir"), "strategy");
    }
  }

  private static String _description()
  {
    return SkinRepository.getCurrentInstance().getFeature(MonitorSupportFeature.class).getDescription();
  }

  private static CreateOptions.Builder _options(String family)
  {
    // The builder is returned unbuilt so that callers can add options such as save or
    // returnExisting first.
    return CreateOptions.builder().family(family).version("1.0").extendsSkin("simple.desktop");
  }

  /**
   * Fails the test unless createSkin throws a CreateException with the expected reason and a
   * message.
   */
  private static void _assertCreateFails(
    SkinRepository         repos,
    CreateOptions.Builder  options,
    CreateException.Reason reason)
  {
    try
    {
      repos.createSkin(options.build());
      fail("created");
    }
    catch (CreateException e)
    {
      assertEquals(reason, e.getReason());
      assertNotNull(e.getMessage());
    }
  }

  private static String _sorted(List<String> events)
  {
    // Sorting a copy leaves the recorded list in the order in which the events arrived.
    List<String> sorted = new ArrayList<String>(events);
    Collections.sort(sorted);
    return sorted.toString();
  }

  private static Map<String, String> _resources(SkinReference skin)
  {
    final Map<String, String> found = new TreeMap<String, String>();
    // getResources hands each stored resource to the handler with its path and stream; the TreeMap
    // keeps the paths sorted.
    skin.getResources(new SkinReference.ResourceHandler()
    {
      public void handleResource(String path, InputStream is)
      {
        try
        {
          found.put(path, read(is));
        }
        catch (Exception e)
        {
          // handleResource declares no checked exceptions, so a read failure is wrapped to fail
          // the test.
          throw new RuntimeException(e);
        }
      }
    });
    return found;
  }

  private static final class _Recorder
    implements SkinRepositoryEventListener
  {
    _Recorder(List<String> events, String name)
    {
      _events = events;
      _name = name;
    }

    public void skinReferenceChanged(SkinReferenceEvent event)
    {
      // Each event is recorded as the recorder's name and the event type, such as "local CREATED".
      _events.add(_name + " " + event.getType());
    }

    private final List<String> _events;
    private final String _name;
  }

  private File _reposDir;
  private File _tempDir;

  private static final String _TYPE = "oracle.adf.view.rich.SKIN_REPOSITORY";
  private static final String _PATH = "oracle.adf.view.rich.SKIN_REPOSITORY_FILE_PATH";
  /**
   * One url of each kind: relative, http and absolute path; only the relative one is rewritten on
   * save.
   */
  private static final String _CSS =
    ".a { background: url(images/a.png) }\n" +
    ".b { background: url(http://example.com/b.png) }\n" +
    ".c { background: url(/absolute/c.png) }\n";
}
