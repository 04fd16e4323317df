// Stand-in for Dahua DPSDK's com.dh.DpsdkCore.Get_Dep_Count_Info_t (camera platform SDK, not served by any
// registry): how many subgroups and devices a group holds.
package com.dh.DpsdkCore;

public class Get_Dep_Count_Info_t {
    public byte[] szCoding = new byte[64];
    public int nDepCount;
    public int nDeviceCount;
}
