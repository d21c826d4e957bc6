package oracle.adf.view.rich.skin.repository.monitor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The monitor client, the part that needs no terminal: wrong arguments print the usage.
 */
public class ClientTest
{
  @Test
  public void wrongArgumentsPrintTheUsage()
    throws Exception
  {
    // Each case breaks {username}@{host}:{port}: no argument, no port, a port that is no number,
    // no username, one argument too many.
    assertEquals(_USAGE, _errorsOf());
    assertEquals(_USAGE, _errorsOf("admin@localhost"));
    assertEquals(_USAGE, _errorsOf("admin@localhost:port"));
    assertEquals(_USAGE, _errorsOf("@localhost:9010"));
    assertEquals(_USAGE, _errorsOf("admin@localhost:9010", "more"));
    // right arguments get past the usage, to the console check
    assertEquals("This must be run within a console.\n", _errorsOf("admin@localhost:9010"));
  }

  private static String _errorsOf(String... args)
    throws Exception
  {
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setErr(new PrintStream(captured, true, "UTF-8"));
    try
    {
      Client.main(args);
    }
    finally
    {
      // Restored even if main throws.
      System.setErr(err);
    }
    // Line ends are normalized to \n, as the expected strings use.
    return captured.toString("UTF-8").replace(System.lineSeparator(), "\n");
  }

  private static final String _USAGE = "Usage: {username}@{host}:{port}\n";
}
