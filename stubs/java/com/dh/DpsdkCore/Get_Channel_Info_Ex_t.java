// Stand-in for Dahua DPSDK's com.dh.DpsdkCore.Get_Channel_Info_Ex_t (camera platform SDK, not served by any
// registry): the encoder channels of a device, in an array sized by the caller.
package com.dh.DpsdkCore;

public class Get_Channel_Info_Ex_t {
    public byte[] szDeviceId = new byte[64];
    public Enc_Channel_Info_Ex_t[] pEncChannelnfo;

    public Get_Channel_Info_Ex_t(int nEncChannelCount) {
        pEncChannelnfo = new Enc_Channel_Info_Ex_t[nEncChannelCount];
        for (int i = 0; i < nEncChannelCount; i++) {
            pEncChannelnfo[i] = new Enc_Channel_Info_Ex_t();
        }
    }
}
