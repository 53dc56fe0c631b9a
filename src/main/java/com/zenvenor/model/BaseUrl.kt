/*
 * Builds every REST endpoint URL once, when the object is first accessed, by joining path
 * fragments onto a host read from a JVM system property. The host lands in baseHttp, and init
 * derives baseUrl as that host plus /rest. Each public endpoint string is baseUrl plus its own
 * path, except registerCode, which uses the bare host. Callers only read the strings, since
 * private setters leave init as the one place that assigns them.
 */
package com.zenvenor.model

object BaseUrl {
    /**
     * Shared host + /rest prefix; it has no initializer, so Kotlin requires init to assign it, as
     * it does every other property below that lacks a default.
     */
    private var baseUrl:String
    var goodsType: String
        private set
    var goodsList:String
        private set
    var goodsDetail:String
        private set
    var goodsHot:String
        private set
    var goodsRecommend:String
        private set
    var banner:String
        private set
    var noticeList:String
        private set
    var checkInvite:String
        private set
    var checkPhone:String
        private set
    var getCode:String
        private set
    var upgrade:String
        private set
    var login:String
        private set
    var getUserInfo:String
        private set
    var resetPwd:String
        private set
    var resetPayPwd:String
        private set
    var identity:String
        private set
    var editPwd:String
        private set
    var editPhone:String
        private set
    var editInfo:String
        private set
    var unbind:String
        private set
    var withdraw:String
        private set
    var other:String
        private set
    var inviteList:String
        private set
    var editState:String
        private set
    var balanceList:String
        private set
    var addressList:String
        private set
    var addAddress:String
        private set
    var updateAddress:String
        private set
    var delAddress:String
        private set
    var carList:String
        private set
    var delCar:String
        private set
    var addCar:String
        private set
    var express:String
        private set
    var expressFee:String
        private set
    var createOrder:String
        private set
    var orderList:String
        private set
    var shopList:String
        private set
    var cancelOrder:String
        private set
    var delOrder:String
        private set
    var confirmGoods:String
        private set
    var orderInfo:String
        private set
    var prePay:String
        private set
    var saleInfo:String
        private set
    var monthSale:String
        private set
    var registerCode:String
        private set
    /**
     * Read once, at first access of the object: a hassan.baseHttp system property set before then
     * overrides the default host, and later changes to that property are not picked up.
     */
    var baseHttp: String = System.getProperty("hassan.baseHttp", "https://app.mall.example")
        private set

    /**
     * Must stay below baseHttp, because property initializers and init blocks run in source order,
     * so baseHttp already holds its value here. Every path starts with a slash, so a host given
     * with a trailing slash would produce a double slash such as "//rest".
     */
    init {
        baseUrl = baseHttp + "/rest"
        goodsType = baseUrl + "/goods/getGoodsType.cs"
        goodsList= baseUrl+"/goods/getGoodsList.cs"
        goodsDetail= baseUrl+"/goods/getgoods.cs"
        goodsHot= baseUrl+"/goods/getHotgoods.cs"
        goodsRecommend= baseUrl+"/goods/getRecommendgoods.cs"
        banner=baseUrl+"/banner/getList.cs"
        noticeList=baseUrl+"/notice/getList.cs"
        checkInvite=baseUrl+"/user/checkInviteCode.cs"
        checkPhone=baseUrl+"/user/checkPhone.cs"
        getCode=baseUrl+"/user/getCode.cs"
        upgrade=baseUrl+"/user/upgrade.cs"
        login=baseUrl+"/user/login2.cs"
        getUserInfo=baseUrl+"/user/getUserInfo.cs"
        resetPwd=baseUrl+"/user/resetpwd.cs"
        resetPayPwd=baseUrl+"/user/resetPaypwd.cs"
        identity=baseUrl+"/user/editidentity.cs"
        editPwd=baseUrl+"/user/editpwd.cs"
        editPhone=baseUrl+"/user/editphone.cs"
        editInfo=baseUrl+"/user/edit.cs"
        unbind=baseUrl+"/user/unbind.cs"
        withdraw=baseUrl+"/user/savecash.cs"
        other=baseUrl+"/user/getNotice.cs"
        inviteList=baseUrl+"/user/getInviteList.cs"
        editState=baseUrl+"/user/editState.cs"
        balanceList=baseUrl+"/user/getBalancelist.cs"
        addressList=baseUrl+"/goods/getAddresslist.cs"
        addAddress=baseUrl+"/goods/addaddress.cs"
        updateAddress=baseUrl+"/goods/updateaddress.cs"
        delAddress=baseUrl+"/goods/deladdress.cs"
        carList=baseUrl+"/cart/getCartlist.cs"
        delCar=baseUrl+"/cart/delcart.cs"
        addCar=baseUrl+"/cart/edit.cs"
        express=baseUrl+"/order/getTrace.cs"
        expressFee=baseUrl+"/order/getExpressfee.cs"
        createOrder=baseUrl+"/order/createorder.cs"
        orderList=baseUrl+"/order/getOrderlist.cs"
        shopList=baseUrl+"/order/getShopList.cs"
        cancelOrder=baseUrl+"/order/cancelOrder.cs"
        delOrder=baseUrl+"/order/delOrder.cs"
        confirmGoods=baseUrl+"/order/confirmgoods.cs"
        orderInfo=baseUrl+"/order/getOrderInfo.cs"
        prePay=baseUrl+"/pay/prePay.cs"
        saleInfo=baseUrl+"/order/getSaleInfo.cs"
        monthSale=baseUrl+"/order/getMonthSale.cs"
        registerCode=baseHttp+"/register/register.jsp?inviteCode="
    }
}
