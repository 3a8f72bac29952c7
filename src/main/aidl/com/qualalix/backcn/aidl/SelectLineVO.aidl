package com.qualalix.backcn.aidl;

parcelable SelectLineVO;
