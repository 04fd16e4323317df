// Stand-in for Dahua DPSDK's com.dh.DpsdkCore.Return_Value_Info_t (camera platform SDK, not served by any
// registry): a value an SDK call hands back (a session handle, a stream seq).
package com.dh.DpsdkCore;

public class Return_Value_Info_t {
    public int nReturnValue;
}
