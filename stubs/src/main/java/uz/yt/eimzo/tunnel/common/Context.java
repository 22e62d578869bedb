/*
 * Stand-in for the maker's tunnel library: the per-connection context, empty here.
 */
package uz.yt.eimzo.tunnel.common;

public class Context {
}
