// Stand-in for Dahua DPSDK's com.dh.DpsdkCore.Device_Info_Ex_t (camera platform SDK, not served by any
// registry): a device of a group, with its count of encoder (video) channels.
package com.dh.DpsdkCore;

public class Device_Info_Ex_t {
    public byte[] szId = new byte[64];
    public byte[] szName = new byte[128];
    public int nEncChannelChildCount;
}
