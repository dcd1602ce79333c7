package com.zenrovik.coupon;

/**
 * The SDK sends these balance strings with coupon pages and phone code requests.
 */
public interface WalletGetter {

    /**
     * <h1>获取各钱包的余额</h1>
     * @param wallet 钱包名称
     * @return 余额
     */
    String getBalance(String wallet);
}
