/*
 * Runs the "mds" repository on the MDS instance reached through ADFContext, in a faces request
 * whose context parameters name the type, a store path and a namespace. The instance is shared by
 * the whole JVM, so each test takes a namespace of its own from a static counter. Other writers
 * are simulated by writing MDS documents through separate sessions, and the notifications these
 * cause reach the listeners asynchronously, so the tests wait on blocking queues with a timeout or
 * poll in short sleeps. Setting a sandbox session on ADFContext switches which repository
 * getCurrentInstance returns, and tearDown clears that session and destroys the repository access
 * before ending the request.
 */
package oracle.adf.view.rich.skin.repository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.faces.context.FacesContext;

import oracle.adf.share.ADFContext;
import oracle.adf.view.rich.skin.repository.event.SkinReferenceEvent;
import oracle.adf.view.rich.skin.repository.event.SkinRepositoryEventListener;
import oracle.adf.view.rich.skin.repository.exception.UpdateException;
import oracle.adf.view.rich.skin.repository.monitor.Monitor;
import oracle.adfinternal.view.rich.skin.repository.SkinRepositoryAccess;
import oracle.adfinternal.view.rich.skin.repository.mbean.SkinRepositoryMonitor;

import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.core.SessionOptions;
import oracle.mds.core.StreamedObject;
import oracle.mds.naming.NamePattern;
import oracle.mds.naming.Namespace;
import oracle.mds.notifications.NotificationManager;
import oracle.mds.notifications.sandbox.SandboxChangeEvent;
import oracle.mds.notifications.sandbox.SandboxChangeListener;
import oracle.mds.sandbox.SandboxChangeType;
import oracle.mds.sandbox.SandboxHelper;
import oracle.mds.sandbox.SandboxUsage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static oracle.adf.view.rich.skin.repository.FacesTestSupport.read;
import static oracle.adf.view.rich.skin.repository.FacesTestSupport.startRequest;
import static oracle.adf.view.rich.skin.repository.FacesTestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The "mds" repository on the MDS stand-in.
 */
public class MDSSkinRepositoryTest
{
  /**
   * The rule gives each test its own servlet temp dir, under which the repository keeps its local
   * copies of resources.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void setUp()
    throws Exception
  {
    // every test has a store path of its own in the one MDS instance of the JVM
    _namespace = "/test" + _COUNTER.incrementAndGet();
    // The store path lies inside the namespace, e.g. "/test3/skins" in the namespace "/test3".
    _path = _namespace + "/skins";
    _tempDir = tmp.newFolder("servlet-temp");
    startRequest(_tempDir, _TYPE, "mds", _MDS_PATH, _path, _MDS_NAMESPACE, _namespace);
  }

  @After
  public void tearDown()
  {
    // A sandbox session set by a test is cleared so that the next test starts on the main store.
    ADFContext.getCurrent().setMDSSession(null);
    // The repository provider of the application is destroyed before the request ends, as an
    // application stop would do.
    SkinRepositoryAccess.destroy(FacesContext.getCurrentInstance().getExternalContext());
    FacesTestSupport.endRequest();
  }

  /** Create, save, find, read back, activate and delete a skin in MDS. */
  @Test
  public void skinIsKeptInMds()
    throws Exception
  {
    SkinRepository repos = SkinRepository.getCurrentInstance();
    SkinReference skin = repos.createSkin(_options("blue").build());
    skin.save(SaveOptions.builder().cssContents(".a { background: url(images/a.png) }")
                        .metadata(Collections.singletonMap("k", "v"), true)
                        .resourcesUri(zip(tmp.newFile("r.zip"), "images/a.png", "png-a").toURI()).build());
    skin.activate();
    // The skin document is read through a separate session, which shows it was flushed to the
    // store.
    assertNotNull(_read(_path + "/blue_1.0/skin.srm"));
    try
    {
      // A resources URI that does not exist makes the save throw UpdateException.
      skin.save(SaveOptions.builder().resourcesUri(new File(tmp.getRoot(), "missing").toURI()).build());
      fail("saved");
    }
    catch (UpdateException e)
    {
      // a save that cannot be completed is reported to the caller
    }

    // a new provider on the same store finds what was saved
    startRequest(_tempDir, _TYPE, "mds", _MDS_PATH, _path, _MDS_NAMESPACE, _namespace);
    SkinRepository restarted = SkinRepository.getCurrentInstance();
    assertFalse(restarted == repos);
    // The new provider reads the active skin and the skin itself back from MDS.
    assertEquals("blue_1.0", restarted.getActiveSkin().getSkinId());
    SkinReference found = restarted.getSkin(SkinMatcher.builder().family("blue").build());
    assertEquals("v", found.getMetadata().get("k"));
    // The relative url was rewritten to the skin GUID and the resource path with its '/' encoded
    // as %2F.
    assertTrue(read(found.getCss().openInputStream()).contains("/" + found.getGuid() + "/images%2Fa.png"));
    File image = new File(found.resolveResource("images/a.png"));
    // Resources are handed out as local files copied under "temporary-skinning-files" in the
    // servlet temp dir.
    assertTrue(image.getPath().startsWith(new File(_tempDir, "temporary-skinning-files").getPath()));
    assertEquals("png-a", read(image.toURI().toURL().openStream()));
    final Map<String, String> resources = new HashMap<String, String>();
    // Only the paths are recorded, so the streams are never read.
    found.getResources(new SkinReference.ResourceHandler()
    {
      public void handleResource(String path, InputStream is)
      {
        resources.put(path, "found");
      }
    });
    assertEquals(Collections.singleton("images/a.png"), resources.keySet());

    found.delete();
    assertNull(restarted.getSkin(SkinMatcher.builder().id("blue_1.0").build()));
    assertTrue(restarted.getSkins().isEmpty());
    // The document stays in MDS after the delete, marked isDeleted=true, while the repository no
    // longer lists the skin.
    assertTrue(_read(_path + "/blue_1.0/skin.srm").contains("isDeleted=true"));

    // With the namespace "/elsewhere", which is not a prefix of the store path, no repository is
    // returned.
    startRequest(_tempDir, _TYPE, "mds", _MDS_PATH, _path, _MDS_NAMESPACE, "/elsewhere");
    assertNull(SkinRepository.getCurrentInstance());
  }

  /** What another session writes into MDS reaches the repository and its listeners. */
  @Test
  public void changesOfOtherSessionsArePickedUp()
    throws Exception
  {
    SkinRepository repos = SkinRepository.getCurrentInstance();
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    SkinRepositoryEventListener listener = new SkinRepositoryEventListener()
    {
      public void skinReferenceChanged(SkinReferenceEvent event)
      {
        events.add(event.getType() + " " + event.getSkinId());
      }
    };
    repos.addListener(listener);
    // Written timestamps are based on one value so that each later write has a larger
    // lastModified.
    long now = System.currentTimeMillis();

    _writeSkin(1, now, false);
    // A skin document written by another session shows up as a CREATED event; poll waits up to ten
    // seconds for it.
    assertEquals("CREATED red_1.0", events.poll(10, TimeUnit.SECONDS));
    SkinReference red = repos.getSkin(SkinMatcher.builder().id("red_1.0").build());
    red.getCss();   // imports revision 1 into its local cache folder
    File cache = new File(_tempDir, "temporary-skinning-files");
    // The local cache folder is named by the GUID and the revision, here "_1".
    assertTrue(new File(cache, red.getGuid() + "_1").isDirectory());

    // Revision 2 raises UPDATED, and the next read replaces the cache folder of revision 1 with
    // one of revision 2.
    _writeSkin(2, now + 1, false);
    assertEquals("UPDATED red_1.0", events.poll(10, TimeUnit.SECONDS));
    repos.getSkin(SkinMatcher.builder().id("red_1.0").build()).getCss();
    assertFalse(new File(cache, red.getGuid() + "_1").exists());
    assertTrue(new File(cache, red.getGuid() + "_2").isDirectory());
    // Revision 1 comes back with a newer timestamp, yet raises no event; the isEmpty check below
    // proves it.
    _writeSkin(1, now + 2, false);   // an older revision changes nothing

    _writeSkin(3, now + 3, true);
    // A newer revision marked isDeleted=true raises DELETED and removes the skin from the
    // repository.
    assertEquals("DELETED red_1.0", events.poll(10, TimeUnit.SECONDS));
    assertNull(repos.getSkin(SkinMatcher.builder().id("red_1.0").build()));
    assertTrue(events.isEmpty());

    // The repository document from another session carries revision 5 and an active skin; the loop
    // waits up to 100 times 50 ms for it to arrive.
    _write(_path + "/skin-repository.srm", "revision=5\ntimestamp=" + now +
           "\nactiveSkinId=red_1.0\nactiveSkinFamily=red\nactiveSkinVersion=1.0\n");
    for (int i = 0; i < 100 && repos.getActiveSkin() == null; i++)
      Thread.sleep(50);
    assertEquals("red_1.0", repos.getActiveSkin().getSkinId());
    // a local change goes on from the revision that arrived
    repos.setActiveSkin("red_1.0", "red", "1.0");
    // The local change is written as revision 6, one past the revision received from the store.
    assertTrue(_read(_path + "/skin-repository.srm").contains("revision=6"));
  }

  /** While notifications are delivered in a sandbox's context: the main store's change is read from it. */
  @Test
  public void changeOfMainStoreIsReadFromIt()
    throws Exception
  {
    SkinRepository repos = SkinRepository.getCurrentInstance();
    assertTrue(repos.getSkins().isEmpty());
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    repos.addListener(new SkinRepositoryEventListener()
    {
      public void skinReferenceChanged(SkinReferenceEvent event)
      {
        events.add(event.getType() + " " + event.getSkinId());
      }
    });
    // The shared counter also keeps sandbox names unique across tests.
    final String sandbox = "sandbox" + _COUNTER.incrementAndGet();
    final MDSSession sandboxSession = _sandboxSession(sandbox);
    // On SANDBOX_REFRESH_BEGIN this listener puts the thread that delivers notifications into the
    // sandbox session.
    SandboxChangeListener enter = _sandboxListener(events, sandboxSession);
    NotificationManager.get(ADFContext.getMDSInstance()).registerSandboxChangeListener(NamePattern.create(sandbox), enter);
    SandboxHelper helper = SandboxHelper.get(ADFContext.getMDSInstance());
    // Starting a refresh makes the listener above switch the delivering thread into the sandbox.
    helper.changeSandbox(sandbox, SandboxChangeType.SANDBOX_REFRESH_BEGIN);
    try
    {
      // The sandbox holds a red skin extending "sandbox.desktop", while the main store gets one
      // extending "simple.desktop".
      _write(sandboxSession, _path + "/red_1.0/skin.srm", "id=red_1.0\nfamily=red\nversion=1.0\n" +
             "extends=sandbox.desktop\nrevision=1\ncreated=1\nlastModified=1\nisDeleted=false\n");
      _writeSkin(1, System.currentTimeMillis(), false);
      // The refresh is heard first, so the CREATED event from the main store arrives while the
      // delivering thread is in the sandbox session.
      assertEquals("SANDBOX_REFRESH_BEGIN", events.poll(10, TimeUnit.SECONDS));
      assertEquals("CREATED red_1.0", events.poll(10, TimeUnit.SECONDS));
      // The repository shows "simple.desktop", the main store's value, not the sandbox's.
      assertEquals("simple.desktop", repos.getSkin(SkinMatcher.builder().id("red_1.0").build()).getExtends());
    }
    finally
    {
      // Destroying the sandbox and unregistering the listener runs even when an assertion fails.
      helper.changeSandbox(sandbox, SandboxChangeType.SANDBOX_DESTROYED);
      assertEquals("SANDBOX_DESTROYED", events.poll(10, TimeUnit.SECONDS));
      NotificationManager.get(ADFContext.getMDSInstance()).unregisterSandboxChangeListener(NamePattern.create(sandbox), enter);
    }
  }

  /** A sandbox's own repository, its GUIDs, its destruction, and the monitor commands. */
  @Test
  public void sandboxHasItsOwnRepository()
    throws Exception
  {
    SkinRepository main = SkinRepository.getCurrentInstance();
    main.createSkin(_options("blue").save(true).build());

    // With a sandbox session on the context, getCurrentInstance gives a repository of its own.
    ADFContext.getCurrent().setMDSSession(_sandboxSession("sandbox1"));
    SkinRepository sandboxed = SkinRepository.getCurrentInstance();
    assertFalse(sandboxed == main);
    SkinReference skin = sandboxed.createSkin(_options("green").save(true).build());
    // The sandbox repository sees blue from the main store as well as green, its own skin.
    assertEquals(2, sandboxed.getSkins().size());
    String guid = skin.getGuid().toString();
    // GUIDs of a sandbox repository end with "__ADFSR__" and the sandbox name, and they restore to
    // that repository and skin.
    assertTrue(guid, guid.endsWith("__ADFSR__sandbox1"));
    assertSame(sandboxed, SkinRepository.getRepository(SkinRepository.restoreSkinGuid(guid)));
    assertSame(skin, sandboxed.getSkin(SkinRepository.restoreSkinGuid(guid)));

    // Without the session, the main repository is current again, with only blue and no knowledge
    // of green's GUID.
    ADFContext.getCurrent().setMDSSession(null);
    assertSame(main, SkinRepository.getCurrentInstance());
    assertEquals(1, main.getSkins().size());
    assertNull(main.getSkin(skin.getGuid()));

    // The monitor works on the provider of the application, which tracks the sandboxes.
    Monitor monitor = new SkinRepositoryMonitor(
      SkinRepositoryAccess.getSkinRepositoryProvider(FacesContext.getCurrentInstance().getExternalContext()));
    assertEquals("mds", monitor.getType());
    assertTrue(_run(monitor, "sandboxes").getResultAsString().contains("sandbox1"));
    assertEquals(new TreeSet<Object>(Arrays.asList("blue_1.0", "green_1.0")),
                 new TreeSet<Object>((Collection<?>) _run(monitor, "sandbox-skins", "sandbox1").getResult()));
    Monitor.MonitorCommandResult<?> info = _run(monitor, "sandbox-skin-info", "sandbox1", "green_1.0");
    assertEquals("green", ((Map<?, ?>) info.getResult()).get("family"));
    // Without its sandbox parameter the command fails with a message, and an unknown sandbox fails
    // too.
    assertFalse(_run(monitor, "sandbox-skins").isSuccess());
    assertEquals("Required parameters were missing.", _run(monitor, "sandbox-skins").getResultAsString());
    assertFalse(_run(monitor, "sandbox-skins", "unknown").isSuccess());
    // A skin id that the sandbox does not hold gives a "not found" result.
    assertTrue(_run(monitor, "sandbox-skin-info", "sandbox1", "none").getResultAsString().contains("not found"));

    SandboxHelper.get(ADFContext.getMDSInstance()).changeSandbox("sandbox1", SandboxChangeType.SANDBOX_DESTROYED);
    // Destruction is processed asynchronously, so the loop asks up to 100 times, 50 ms apart,
    // until the monitor says it is not tracking the sandbox.
    for (int i = 0; i < 100 && !_run(monitor, "sandbox-skins", "sandbox1").getResultAsString().contains("not tracking"); i++)
      Thread.sleep(50);
    assertFalse(_run(monitor, "sandboxes").getResultAsString().contains("sandbox1"));
    ADFContext.getCurrent().setMDSSession(_sandboxSession("sandbox1"));
    // A session on the destroyed sandbox's name now gives a repository with one skin, not the two
    // seen before.
    assertEquals(1, SkinRepository.getCurrentInstance().getSkins().size());

    // once the application has stopped, its repositories take no part in sandbox changes
    BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
    // A separate listener with no session records the next change, to show the notification is
    // delivered after the application has stopped.
    SandboxChangeListener later = _sandboxListener(heard, null);
    NotificationManager.get(ADFContext.getMDSInstance()).registerSandboxChangeListener(NamePattern.create("sandbox1"), later);
    SkinRepositoryAccess.destroy(FacesContext.getCurrentInstance().getExternalContext());
    SandboxHelper.get(ADFContext.getMDSInstance()).changeSandbox("sandbox1", SandboxChangeType.SANDBOX_DESTROYED);
    assertEquals("SANDBOX_DESTROYED", heard.poll(10, TimeUnit.SECONDS));
    NotificationManager.get(ADFContext.getMDSInstance()).unregisterSandboxChangeListener(NamePattern.create("sandbox1"), later);
  }

  /**
   * A sandbox listener that records each change; on a refresh it puts the
   * thread that delivers the notifications into the given session.
   */
  private static SandboxChangeListener _sandboxListener(final BlockingQueue<String> heard, final MDSSession session)
  {
    return new SandboxChangeListener()
    {
      public void sandboxChanged(SandboxChangeEvent event, MDSInstance instance)
      {
        boolean refresh = SandboxChangeType.SANDBOX_REFRESH_BEGIN.equals(event.getChangeType());
        // Any other change puts the thread back on the main store.
        ADFContext.getCurrent().setMDSSession(refresh ? session : null);
        heard.add(String.valueOf(event.getChangeType()));
      }
    };
  }

  private static Monitor.MonitorCommandResult<?> _run(Monitor monitor, String name, String... values)
  {
    // The command is found by name; the values fill its parameters in order, so fewer values leave
    // the later parameters out.
    for (Monitor.MonitorCommand command : monitor.getAdditionalCommands())
    {
      if (command.getCommand().equals(name))
      {
        Map<Monitor.MonitorCommandParameter, String> params = new HashMap<Monitor.MonitorCommandParameter, String>();
        for (int i = 0; i < values.length; i++)
          params.put((Monitor.MonitorCommandParameter) command.getParameters().get(i), values[i]);
        return monitor.runCommand((Monitor.MonitorCommand<Serializable>) command, params);
      }
    }
    // An unknown command name fails the test.
    throw new AssertionError(name);
  }

  private static MDSSession _sandboxSession(String sandbox)
    throws Exception
  {
    MDSInstance instance = ADFContext.getMDSInstance();
    // The sandbox usage covers no namespaces; the version context built from it ties the new
    // session to the sandbox.
    SandboxUsage usage = SandboxUsage.createSandboxUsage(sandbox, new Namespace[0]);
    SessionOptions options =
      new SessionOptions(null, null, null, SandboxHelper.get(instance).createVersionContext(usage), null, null);
    return instance.createSession(options, null);
  }

  private void _writeSkin(int revision, long lastModified, boolean deleted)
    throws Exception
  {
    // A skin document as properties text: only the revision, lastModified and isDeleted vary
    // between calls.
    _write(_path + "/red_1.0/skin.srm", "id=red_1.0\nfamily=red\nversion=1.0\nextends=simple.desktop\nrevision=" +
           revision + "\ncreated=1\nlastModified=" + lastModified + "\nisDeleted=" + deleted + "\n");
  }

  private static void _write(String name, String contents)
    throws Exception
  {
    // Each write uses a fresh session with default options, so it comes from a session other than
    // the repository's.
    _write(ADFContext.getMDSInstance().createSession(new SessionOptions(null, null, null, null, null, null), null),
           name, contents);
  }

  private static void _write(MDSSession other, String name, String contents)
    throws Exception
  {
    InputStream in = new ByteArrayInputStream(contents.getBytes("UTF-8"));
    try
    {
      // An existing document has its contents replaced; a missing one is created from the same
      // stream.
      StreamedObject.getStreamedObject(other, name).setContents(in);
    }
    catch (oracle.mds.core.MetadataNotFoundException e)
    {
      StreamedObject.createStreamedObject(other, name, in);
    }
    // flushChanges commits the write so that the store and its notifications see it.
    other.flushChanges();
  }

  private static String _read(String name)
    throws Exception
  {
    // A fresh session reads what has been flushed to the store.
    MDSSession other = ADFContext.getMDSInstance().createSession(new SessionOptions(null, null, null, null, null, null), null);
    return read(StreamedObject.getStreamedObject(other, name).getContents());
  }

  private static CreateOptions.Builder _options(String family)
  {
    return CreateOptions.builder().family(family).version("1.0").extendsSkin("simple.desktop");
  }

  private String _namespace;
  private String _path;
  private File _tempDir;

  /**
   * Static, so namespaces and sandbox names stay unique across all tests in the JVM.
   */
  private static final AtomicInteger _COUNTER = new AtomicInteger();
  private static final String _TYPE = "oracle.adf.view.rich.SKIN_REPOSITORY";
  private static final String _MDS_PATH = "oracle.adf.view.rich.SKIN_REPOSITORY_MDS_PATH";
  private static final String _MDS_NAMESPACE = "oracle.adf.view.rich.SKIN_REPOSITORY_MDS_NAMESPACE";
}
