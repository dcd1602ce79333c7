package com.zenrovik.coupon;

/**
 * 执行开发者app的对应业务
 */
public interface OrderHandler {


    /**
     * <h1>金额入账</h1>
     * @param transId 该笔交易id
     * @param method 该笔交易支付钱包名称
     * @param currencyAmt 金额
     * @return boolean 处理结果
     */
    boolean handlerPay(String transId, String method, double currencyAmt);

    /**
     * <h1>退回</h1>
     * @param transId 该笔交易id
     * @param method 该笔交易支付钱包名称
     * @param currencyAmt 金额
     * @return boolean 处理结果
     */
    boolean handlerReturn(String transId, String method, double currencyAmt);


}
