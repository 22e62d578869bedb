/*
 * Mutable holder for a PIN as a char array, a device id string and the OkInfo status, all empty
 * until set.
 */
package uz.yt.eimzo.kernel.gui.controller.dto;

public class PINCodeInfo implements OkInfo {
  private boolean ok;
  private char[] pincode;
  private String deviceID;

  @Override
  public void setOk(boolean ok) {
    this.ok = ok;
  }

  public void setPincode(char[] pincode) {
    this.pincode = pincode;
  }

  public void setDeviceID(String deviceID) {
    this.deviceID = deviceID;
  }

  @Override
  public boolean isOk() {
    return ok;
  }

  /**
   * Returns the stored array itself, not a copy, so clearing it through this reference also clears
   * it here.
   */
  public char[] getPincode() {
    return pincode;
  }

  public String getDeviceID() {
    return deviceID;
  }
}
