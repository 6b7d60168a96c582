/*
 * Carries one order's id, amount, goods name and description, and a second order id, and passes
 * them between Android components as a Parcelable. Fields start as empty strings or "0.00" rather
 * than null. The four-argument constructor sets every field except sdk_order_id. goodsDesc has no
 * setter, so it comes only from that constructor or from a parcel. CREATOR rebuilds an instance by
 * reading the strings back in the order writeToParcel wrote them.
 */
package com.zenvono.pay.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderInfo implements Parcelable{

    String orderId = "";
    String payAmount = "0.00";
    String goodsName = "";
    String sdk_order_id = "";
    String goodsDesc = "";

    public OrderInfo(){

    }

    public OrderInfo(String orderId,String payAmount,String goodsName,String goodsDesc){
        this.orderId = orderId;
        this.payAmount = payAmount;
        this.goodsName = goodsName;
        this.goodsDesc = goodsDesc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }


    public String getSdk_order_id() {
        return sdk_order_id;
    }

    public void setSdk_order_id(String sdk_order_id) {
        this.sdk_order_id = sdk_order_id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel: amount, name, order id, sdk order id, then
        // description. Swapping two lines on either side would put the values into the wrong
        // fields.
        dest.writeString(this.payAmount);
        dest.writeString(this.goodsName);
        dest.writeString(this.orderId);
        dest.writeString(this.sdk_order_id);
        dest.writeString(this.goodsDesc);
    }

    public static final Parcelable.Creator<OrderInfo> CREATOR = new Parcelable.Creator<OrderInfo>() {

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }

        @Override
        public OrderInfo createFromParcel(Parcel source) {
            // The new object starts with the defaults, but readString returns null wherever null
            // was written, so a field set to null is still null after the round trip.
            OrderInfo o = new OrderInfo();
            o.payAmount = source.readString();
            o.goodsName = source.readString();
            o.orderId = source.readString();
            o.sdk_order_id = source.readString();
            o.goodsDesc = source.readString();
            return o;
        }
    };
}
