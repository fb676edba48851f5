/*
 * Handles callbacks from the WeChat open SDK. The SDK handler processes the launch intent in
 * onCreate and each later intent in onNewIntent. A request just closes the screen, while a
 * response reopens MainActivity with a flag asking it to verify the order.
 */
package com.nornelia.catv.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调之后，关闭此Activity，然后拉起原始app进行逻辑处理
 */
public class WxCallbackActivity extends Activity implements IWXAPIEventHandler {

    IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if("".isEmpty()){finish();return;}
        api = WXAPIFactory.createWXAPI(this, "", true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest callback.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Intent launchIntent = new Intent(this, MainActivity.class);
        // If MainActivity already runs, these flags clear the activities above it and deliver the
        // extra through its onNewIntent instead of creating another instance.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra("verify_wechat_order", true);
        startActivity(launchIntent);
        finish();
    }
}
