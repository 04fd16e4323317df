// Stand-in for Dahua DPSDK's com.dh.DpsdkCore.Get_Dep_Info_t (camera platform SDK, not served by any
// registry): the subgroups and devices of a group, in arrays sized by the caller.
package com.dh.DpsdkCore;

public class Get_Dep_Info_t {
    public byte[] szCoding = new byte[64];
    public int nDepCount;
    public int nDeviceCount;
    public Dep_Info_t[] pDepInfo;
    public Device_Info_Ex_t[] pDeviceInfo;

    public Get_Dep_Info_t(int nDepCount, int nDeviceCount) {
        this.nDepCount = nDepCount;
        this.nDeviceCount = nDeviceCount;
        pDepInfo = new Dep_Info_t[nDepCount];
        for (int i = 0; i < nDepCount; i++) {
            pDepInfo[i] = new Dep_Info_t();
        }
        pDeviceInfo = new Device_Info_Ex_t[nDeviceCount];
        for (int i = 0; i < nDeviceCount; i++) {
            pDeviceInfo[i] = new Device_Info_Ex_t();
        }
    }
}
