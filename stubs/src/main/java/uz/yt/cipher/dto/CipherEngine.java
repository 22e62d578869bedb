/*
 * Stand-in for the maker's cipher library.
 */
package uz.yt.cipher.dto;

public enum CipherEngine {
    GOST28147_E_A, GOST28147_E_B, GOST28147_E_C, GOST28147_E_D, GOST28147_D_A
}
