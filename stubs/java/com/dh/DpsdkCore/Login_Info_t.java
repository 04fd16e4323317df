// Stand-in for Dahua DPSDK's com.dh.DpsdkCore.Login_Info_t (camera platform SDK, not served by any
// registry): what a session logs in with: the community's camera account, and, since this
// stand-in's platform is the stub server's SIP account service, the community and the resident's
// phone that service is asked with.
package com.dh.DpsdkCore;

public class Login_Info_t {
    public byte[] szUsername = new byte[64];
    public byte[] szPassword = new byte[64];
    public byte[] szCommunity = new byte[64];
    public byte[] szPhone = new byte[64];
}
