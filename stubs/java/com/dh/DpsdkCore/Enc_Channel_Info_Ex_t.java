// Stand-in for Dahua DPSDK's com.dh.DpsdkCore.Enc_Channel_Info_Ex_t (camera platform SDK, not served by any
// registry): an encoder (video) channel of a device.
package com.dh.DpsdkCore;

public class Enc_Channel_Info_Ex_t {
    public byte[] szId = new byte[64];
    public byte[] szName = new byte[128];
}
