package com.qualalix.backcn.aidl;

parcelable UserInfo;
