/*
 * Adds page settings to the SDK config: when login opens, content size in CSS pixels (-1 fills the
 * screen), and the screen-unlock flag passed to AndroidUtil.
 */
package com.alrano.android.h5;

import com.alrano.android.mgsdk.MgSdkConfig;

public class MgSdkConfigH5 extends  MgSdkConfig {
    public enum LOGIN_SHOW_TYPE
    {
        SHOW_ON_H5_JAVASCRIPT_CALLBACK,
        SHOW_ON_INIT_SUCCESS
    }
    public LOGIN_SHOW_TYPE loginShowType = LOGIN_SHOW_TYPE.SHOW_ON_H5_JAVASCRIPT_CALLBACK;

    public  int WidthCssPx=-1;
    public  int HeightCssPx=-1;

    public boolean keepScreenUnLock =true;


}
