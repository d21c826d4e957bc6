/*
 * Stand-in for the skin lifecycle event of the Trinidad build that the code
 * was written against; served Trinidad 2.2.1 has no such class.  It only
 * carries the skin and what happened to it.
 */
package org.apache.myfaces.trinidad.skin.event;

import java.util.EventObject;

import org.apache.myfaces.trinidad.skin.Skin;

/**
 * Event telling that a skin went through a lifecycle change.
 */
public class SkinLifecycleEvent extends EventObject
{
  public enum Type
  {
    DELETED
  }

  public SkinLifecycleEvent(Skin skin, Type type)
  {
    super(skin);
    _type = type;
  }

  public Skin getSkin()
  {
    return (Skin) getSource();
  }

  public Type getType()
  {
    return _type;
  }

  private final Type _type;
}
