/*
 * Two CKCType constants, each carrying a fixed string id that getId returns.
 */
package uz.yt.eimzo.kernel.gui.controller.dto;

public enum CKCType {
  EIMZO("idcard"),
  BAIK("baikey");

  private final String id;

  CKCType(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
