// Stand-in for the store's part of a metadata object (base or customization).
package oracle.mds.mopart;

public final class MOPart
{
  public static final MOPart BASE = new MOPart(MOPartType.BASE);

  public enum MOPartType
  {
    BASE,
    CUSTOMIZATION
  }

  public MOPartType getPartType()
  {
    return _type;
  }

  private MOPart(MOPartType type)
  {
    _type = type;
  }

  private final MOPartType _type;
}
