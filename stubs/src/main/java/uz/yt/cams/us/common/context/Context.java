/*
 * Stand-in for the maker's PKI library: the per-call context, empty here.
 */
package uz.yt.cams.us.common.context;

public class Context {
}
