/*
 * Stand-in for the maker's cipher library.
 */
package uz.yt.cipher.dto;

public enum Mode {
    CFB, OFB, SIC, GOFB, GCFB
}
