// Stand-in for Dahua DPSDK's com.dh.DpsdkCore.Dep_Info_t (camera platform SDK, not served by any
// registry): a device group, named by its coding.
package com.dh.DpsdkCore;

public class Dep_Info_t {
    public byte[] szCoding = new byte[64];
}
