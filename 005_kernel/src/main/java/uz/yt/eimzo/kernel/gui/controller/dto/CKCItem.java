/*
 * Pairs a display name with a CKCType and keeps both fixed after construction; toString returns
 * only the name, so anything rendering it through toString shows just that.
 */
package uz.yt.eimzo.kernel.gui.controller.dto;

public class CKCItem {

  private final String name;

  private final CKCType type;

  public CKCItem(String name, CKCType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public CKCType getType() {
    return type;
  }

  @Override
  public String toString() {
    return name;
  }
}
