/*
 * Mutable holder for a path, a password and the OkInfo status; fields stay null or false until
 * their setters run, and the password is kept as a String.
 */
package uz.yt.eimzo.kernel.gui.controller.dto;

public class PFXInfo implements OkInfo {
  private boolean ok;
  private String path;
  private String password;

  @Override
  public void setOk(boolean ok) {
    this.ok = ok;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  @Override
  public boolean isOk() {
    return ok;
  }

  public String getPassword() {
    return password;
  }

  public String getPath() {
    return path;
  }
}
