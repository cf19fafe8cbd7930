package com.norveren.rmrh.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信授权登录回调界面
 * 集成时复制这个文件到包名是 your.app.package.name+".wxapi"的路径下面
 */
public class WXEntryActivity extends AbsWXCallbackActivity{
}
