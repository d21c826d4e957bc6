/*
 * Part of the stand-in for Oracle MDS (oracle.mds.*), the metadata store behind
 * the "mds" skin repository, which no registry serves.  See MDSInstance.
 */
package oracle.mds.query;

/**
 * Makes query conditions.
 */
public class ConditionFactory
{
  /**
   * A condition on the documents under the path (directly, or at any depth
   * when recursive) whose local name is the given name.
   */
  public static Condition createNameCondition(
    final String  path,
    final String  name,
    final boolean recursive)
  {
    final String folder = path.endsWith("/") ? path : path + "/";
    return new Condition()
    {
      @Override
      boolean __matches(String absoluteName)
      {
        if (!absoluteName.startsWith(folder))
          return false;

        String rest = absoluteName.substring(folder.length());
        return rest.equals(name) || (recursive && rest.endsWith("/" + name));
      }
    };
  }

  private ConditionFactory()
  {
  }
}
