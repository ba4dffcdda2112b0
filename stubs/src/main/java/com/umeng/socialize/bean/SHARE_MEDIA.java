// Replacement for com.umeng.socialize.bean.SHARE_MEDIA (social sign-in SDK, not served by any registry we reach): the sign-in platforms the app offers.
package com.umeng.socialize.bean;

/**
 * Only two platforms, where the SDK's enum lists many more.
 */
public enum SHARE_MEDIA
{
    WEIXIN,
    QQ
}
