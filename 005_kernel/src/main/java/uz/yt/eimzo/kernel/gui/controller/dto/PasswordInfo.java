/*
 * Mutable holder for a password as a char array, a flag for temporary saving and the OkInfo
 * status.
 */
package uz.yt.eimzo.kernel.gui.controller.dto;

public class PasswordInfo implements OkInfo {
  private boolean ok;
  private char[] password;
  /**
   * Starts false and changes only through setSaveTemporary.
   */
  private boolean saveTemporary;

  @Override
  public void setOk(boolean ok) {
    this.ok = ok;
  }

  public void setPassword(char[] password) {
    this.password = password;
  }

  public void setSaveTemporary(boolean saveTemporary) {
    this.saveTemporary = saveTemporary;
  }

  @Override
  public boolean isOk() {
    return ok;
  }

  /**
   * Returns the stored array itself, so a caller wiping it affects this holder too.
   */
  public char[] getPassword() {
    return password;
  }

  public boolean isSaveTemporary() {
    return saveTemporary;
  }
}
