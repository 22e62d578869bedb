/*
 * Shared contract for the result holders: setOk writes a boolean status that isOk reads back.
 */
package uz.yt.eimzo.kernel.gui.controller.dto;

public interface OkInfo {

  void setOk(boolean status);

  boolean isOk();
}
