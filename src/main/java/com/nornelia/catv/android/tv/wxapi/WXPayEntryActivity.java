/*
 * Exposes the shared callback handling under the wxapi.WXPayEntryActivity name.
 */
package com.nornelia.catv.android.tv.wxapi;

import com.nornelia.catv.android.WxCallbackActivity;

public class WXPayEntryActivity extends WxCallbackActivity {
}
