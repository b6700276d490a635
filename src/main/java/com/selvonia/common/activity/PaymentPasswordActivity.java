package com.selvonia.common.activity;

import android.app.Activity;

/*
 * 支付时，输入支付密码
 */
public class PaymentPasswordActivity extends Activity {
}
