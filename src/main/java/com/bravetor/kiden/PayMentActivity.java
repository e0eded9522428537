/*
 * Reuses the order payment screen, swapping only the JavaScript bridge for a
 * PayMentWebAppInterface built with this activity's handler and intent.
 */
package com.bravetor.kiden;

/**
 * 社交页面的支付界面（paymoney、PayMentWebAppInterface 打开）：界面同 order.PayMentActivity，
 * 读 mUrl/url/paytype，注册本包的支付接口（支付宝签名表单、GetServerData）。
 */
public class PayMentActivity extends com.bravetor.kiden.order.PayMentActivity {
    @Override
    protected Object payBridge() {
        return new PayMentWebAppInterface(this, _handle, getIntent());
    }
}
