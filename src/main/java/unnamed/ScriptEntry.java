package unnamed;

/**
 * Record of an object placed on the map, with the action it starts in. Only the fields assigned
 * in the constructor are kept; the spare arguments are not stored.
 */
public final class ScriptEntry {
  public byte group;
  public byte kind;
  public byte action;
  public byte variant;
  public short posX;
  public short posY;
  public String name;

  ScriptEntry(Camera camera, String name, byte action, byte group, short posX, short posY, short firstSpare, short secondSpare, short thirdSpare, short fourthSpare, byte kind, byte variant, byte spareFlag) {
    this.name = name;
    this.action = action;
    this.group = group;
    this.kind = kind;
    this.posX = posX;
    this.posY = posY;
    this.variant = variant;
  }
}
