package com.belleria.faceu.sdk.common.ui;

import com.belleria.faceu.sdk.common.internation.activity.ZQInternationH5Activity;

/**
 * 许可协议/隐私政策页（GuideDialog 打开，extras: zqOrderId、licence_type），与国际版同一页面。
 */
public class ZQH5Activity extends ZQInternationH5Activity {
}
