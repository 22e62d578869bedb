package uz.yt.eimzo.kernel.plugin.pki.dto;

/**
 * The ID card an enrollment is made for; no enrollment fills it yet.
 */
public class IDCardInfo {
}
