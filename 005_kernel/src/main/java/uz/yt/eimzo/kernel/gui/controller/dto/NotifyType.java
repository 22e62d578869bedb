/*
 * Four notification levels, where NONE sits alongside ERROR, WARNING and INFO.
 */
package uz.yt.eimzo.kernel.gui.controller.dto;

public enum NotifyType {
  ERROR, WARNING, INFO, NONE
}
