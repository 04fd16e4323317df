// Stand-in for Dahua DPSDK's com.dh.DpsdkCore.Get_RealStream_Info_t (camera platform SDK, not served by any
// registry): what live stream to open.
package com.dh.DpsdkCore;

public class Get_RealStream_Info_t {
    public byte[] szCameraId = new byte[64];
    public int nMediaType;
    public int nRight;
    public int nStreamType;
    public int nTransType;
}
