// Stand-in for Dahua DPSDK's com.dh.DpsdkCore.fMediaDataCallback (camera platform SDK, not served by any
// registry): receives the packets of a live stream.
package com.dh.DpsdkCore;

public interface fMediaDataCallback {
    void invoke(int nPDLLHandle, int nSeq, int nMediaType, byte[] szNodeId, int nParamVal, byte[] szData, int nDataLen);
}
