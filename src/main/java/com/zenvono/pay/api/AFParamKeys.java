/*
 * String keys for payment parameters: goods description and name, pay amount, order id, notify
 * address, and the CP side's order id.
 */
package com.zenvono.pay.api;

public class AFParamKeys {

	/** 商品描述 */
	public static final String GOODS_DESC = "goods_desc";
	
	/** 商品名称 */
	public static final String GOODS_NAME = "goods_name";
	
	/** 支付金额 */
	public static final String PAY_AMOUNT = "pay_amount";
	
	/** 订单号 */
	public static final String ORDER_ID = "order_id";
	
	/** 通知地址 */
	public static final String NOTIFY_URL = "notify_url";

	/** CP方订单号 */
	public static final String CP_ORDER_ID = "cp_order_id";


}
