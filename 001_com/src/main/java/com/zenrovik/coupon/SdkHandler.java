package com.zenrovik.coupon;

/**
 * <h1>SDK功能处理接口</h1>
 */
public interface SdkHandler extends SdkInitializedListener, WalletGetter, OrderHandler, EventObserver {
}
