package com.norveren.rmrh.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信支付回调界面
 * 集成时复制这个文件到包名是 your.app.package.name+".wxapi"的路径下面
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity{
}
