/*
 * The WeChat SDK delivers its results to this activity. onCreate and onNewIntent pass the intent
 * to handleIntent, which calls onReq or onResp. Both of those finish the activity; onResp first
 * shows a toast for success, cancel or failure.
 */
package com.bravetor.kiden.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bravetor.kiden.utils.IServerAddress;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat callback: shows the result of a share and closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    // id of the shared page (its url after the first "="), set before each share
    public static String urlID;
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, IServerAddress.WX_App_ID);
        // For an intent the SDK does not recognise, neither callback runs and nothing else would
        // call finish, so the activity closes here.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest delivery.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Incoming requests are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        String result = resp.errCode == BaseResp.ErrCode.ERR_OK ? "分享成功"
                : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "分享已取消" : "分享失败";
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        finish();
    }
}
