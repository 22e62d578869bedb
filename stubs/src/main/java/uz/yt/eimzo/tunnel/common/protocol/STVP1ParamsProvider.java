/*
 * Stand-in for the maker's tunnel library: the caller's choice of parameters.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import uz.yt.eimzo.tunnel.common.Context;

public interface STVP1ParamsProvider {
    STPV1Params get(Context context, STPV1Params peerParams) throws Exception;
}
