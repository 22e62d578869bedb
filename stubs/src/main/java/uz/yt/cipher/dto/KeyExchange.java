/*
 * Stand-in for the maker's cipher library.
 */
package uz.yt.cipher.dto;

public enum KeyExchange {
    ECDH_SHA256_X
}
