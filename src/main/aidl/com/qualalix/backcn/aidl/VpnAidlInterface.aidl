package com.qualalix.backcn.aidl;

import com.qualalix.backcn.aidl.SelectLineVO;
import com.qualalix.backcn.aidl.UserInfo;

// The app's calls into the VPN process (BackServiceInVpnProcess).
interface VpnAidlInterface {
    String addVpnConfig(in SelectLineVO selectLine);

    String addUserInfo(in UserInfo userInfo);

    String clearSPData();

    String addDns(in Map dnsmap);

    SelectLineVO getCurrentLine();
}
