package com.zenrovik.coupon;

/**
 * Callback for the end of SDK initialization, with its success flag.
 */
public interface SdkInitializedListener {

    /**
     * <h1>获得sdk初始化的状态</h1>
     * @param stat 初始化结果
     */
    void onInitialized(boolean stat);
}
