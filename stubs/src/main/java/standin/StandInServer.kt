// Stand-in for the shop's API server (model/BaseUrl.kt), its OSS storage with the STS token address (oss/OSSHelper.kt) and the card-BIN lookup (WalletViewModel): state in memory, loaded from standin/seed.json.
package standin

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

typealias Row = MutableMap<String, Any?>

class Fail(msg: String, val ret: Int = 0) : Exception(msg)

class StandInServer(port: Int = 0, private val seedText: String? = null) {
    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json;charset=utf-8")

    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).disableHtmlEscaping().create()
    private val rowType = object : TypeToken<Row>() {}.type
    private val listType = object : TypeToken<List<Row>>() {}.type
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"
    private var db: Row = LinkedHashMap()
    /** Last SMS code handed out, by "phone/type". */
    val codes = HashMap<String, String>()
    private val verified = HashSet<String>()
    private val tokens = HashMap<String, String>()
    /** Uploaded OSS objects, by "bucket/key". */
    val objects = HashMap<String, ByteArray>()
    private val rnd = Random()

    init {
        reset()
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    /** The system properties the app reads its addresses from, pointing at this server. */
    fun addresses() = mapOf("hassan.baseHttp" to url, "hassan.ossEndpoint" to url,
        "hassan.ossSts" to "$url/rest/user/getToken.cs", "hassan.cardBin" to "$url/validateAndCacheCardInfo.json")

    @Synchronized
    fun reset() {
        val text = seedText ?: javaClass.getResourceAsStream("/standin/seed.json")?.reader(Charsets.UTF_8)?.readText()
            ?: File("stubs/src/main/resources/standin/seed.json").readText()
        db = gson.fromJson(text, rowType)
        codes.clear(); verified.clear(); tokens.clear(); objects.clear()
        for (t in db.values) if (t is List<*>) for (r in t) if (r is MutableMap<*, *>) days(r as Row)
        val seeded = ArrayList(rows("orders"))
        rows("orders").clear()
        for (o in seeded) rows("orders").add(order(user(o.s("userid")), user(o.s("reselleruserid")), lines(o.list("items")),
            address(o.s("addressid")), o.s("id"), o.s("createDate")).apply { putAll(o.filterKeys { it != "items" }) })
    }

    /** A table of the state, e.g. "users", "orders", "cart", "addresses", "balance". */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun rows(table: String): MutableList<Row> = db.getOrPut(table) { ArrayList<Row>() } as MutableList<Row>

    private fun handle(ex: HttpExchange) {
        val r = try {
            synchronized(this) { route(ex) }
        } catch (e: Exception) {
            Reply(500, e.toString().toByteArray(), "text/plain")
        }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) ex.responseBody.write(r.body)
        ex.close()
    }

    private fun route(ex: HttpExchange): Reply {
        val path = URLDecoder.decode(ex.requestURI.rawPath, "UTF-8")
        val input = ex.requestBody.readBytes()
        val f = form(ex.requestURI.rawQuery) + (if (ex.requestMethod == "POST") form(String(input, Charsets.UTF_8)) else emptyMap())
        return when {
            path == "/validateAndCacheCardInfo.json" -> json(cardBin(f["cardNo"].orEmpty()))
            path == "/rest/user/getToken.cs" -> json(sts())
            path.startsWith("/rest/") -> json(api(path.removePrefix("/rest/").removeSuffix(".cs"), f))
            ex.requestMethod == "PUT" -> putObject(ex, path.trimStart('/'), input)
            // Stored objects are always served as image/jpeg, because no Content-Type is kept at
            // upload; OSS returns the Content-Type that the object was uploaded with.
            objects.containsKey(path.trimStart('/')) -> Reply(200, objects[path.trimStart('/')]!!, "image/jpeg")
            else -> Reply(404, ByteArray(0))
        }
    }

    private fun form(q: String?): Map<String, String> = q.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun json(x: Any?) = Reply(200, gson.toJson(x).toByteArray(Charsets.UTF_8))

    private fun api(name: String, f: Map<String, String>): Map<String, Any?> {
        val open = name in OPEN && f["sign"] == null && f["data"] == null
        val sign = md5("cs_coretimestamp${f["timestamp"]}plat${f["plat"]}v${f["v"].orEmpty()}data${f["data"]}cs_core")
        if (!open && !sign.equals(f["sign"], true)) return mapOf("ret" to 0, "msg" to "签名错误")
        return try {
            mapOf("ret" to 1, "msg" to "成功", "data" to call(name, gson.fromJson(f["data"] ?: "{}", rowType)))
        } catch (e: Fail) {
            mapOf("ret" to e.ret, "msg" to e.message)
        }
    }

    private fun call(n: String, p: Row): Any? = when (n) {
        "goods/getGoodsType" -> mapOf("goodsType" to rows("types").map { pick(it, "id", "typename") })
        "goods/getGoodsList" -> mapOf("results" to page(rows("goods").filter {
            (p.s("goodstype").isEmpty() || it.s("typeid") == p.s("goodstype")) && it.s("goodname").contains(p.s("search"))
        }, p).map { g -> pick(g, *GD).apply { put("typename", rows("types").find { it.s("id") == g.s("typeid") }?.s("typename")) } })
        "goods/getgoods" -> cd(goods(p.s("id")))
        "goods/getHotgoods" -> (db["hot"] as List<*>).map { cd(goods(it.toString())) }
        "goods/getRecommendgoods" -> (db["recommend"] as List<*>).map { goods(it.toString()) }
            .filter { g -> cart(p.s("userid")).none { it.s("goodsid") == g.s("id") } }.map { cd(it) }
        "banner/getList" -> rows("banners").map { cd(it) }
        "notice/getList" -> mapOf("list" to page(rows("notices").sortedByDescending { it.d("create_date") }, p).map { cd(it) })
        "user/checkInviteCode" -> { inviter(p.s("inviteCode")); null }
        "user/getCode" -> { getCode(p); null } // the code goes by SMS only, never in the reply
        "user/checkPhone" -> { check(p.s("phone"), "1", p.s("code")); verified.add(p.s("phone")); null }
        "user/upgrade" -> upgrade(p)
        "user/login2" -> profile(rows("users").find { it.s("phone") == p.s("phone") && p.s("password").isNotEmpty() && it.s("password") == p.s("password") }
            ?: throw Fail("账号或密码错误"))
        "user/getUserInfo" -> user(p).let { u ->
            mapOf("user" to profile(u), "invite" to team(u, "0").size.toString(),
                "order" to (0..2).associate { s -> "state$s" to orders(u).count { it.s("state") == "$s" }.toString() })
        }
        "user/resetpwd" -> {
            val u = rows("users").find { it.s("phone") == p.s("phone") } ?: throw Fail("该手机号未注册")
            check(u.s("phone"), "2", p.s("code")); need(p.s("pwd").isNotEmpty(), "请输入新密码"); u["password"] = p.s("pwd"); null
        }
        "user/resetPaypwd" -> {
            val u = user(p, "id")
            need(u.s("realname") == p.s("realname") && u.s("idno").equals(p.s("idno"), true), "实名信息不符")
            check(u.s("phone"), "2", p.s("code")); need(p.s("paypwd").isNotEmpty(), "请输入支付密码"); u["paypwd"] = p.s("paypwd"); null
        }
        "user/editidentity" -> {
            val u = user(p)
            need(p.s("realname").isNotEmpty() && p.s("idno").isNotEmpty() && p.s("paymentps").isNotEmpty(), "请填写完整的实名信息")
            u["realname"] = p.s("realname"); u["idno"] = p.s("idno"); u["paypwd"] = p.s("paymentps"); null
        }
        "user/editpwd" -> {
            val u = user(p); val k = if (p.s("type") == "2") "paypwd" else "password"
            need(u.s(k) == p.s("pwd"), "原密码错误"); check(u.s("phone"), "2", p.s("code"))
            need(p.s("newpwd").isNotEmpty(), "请输入新密码"); u[k] = p.s("newpwd"); null
        }
        "user/editphone" -> {
            val u = user(p)
            need(u.s("phone") == p.s("phone"), "原手机号不正确"); check(p.s("phone"), "3", p.s("code")); check(p.s("newphone"), "3", p.s("newcode"))
            need(rows("users").none { it.s("phone") == p.s("newphone") }, "该手机号已注册"); u["phone"] = p.s("newphone"); null
        }
        "user/edit" -> { val u = user(p); for (k in EDITABLE) if (p.containsKey(k)) u[k] = p.s(k); null }
        "user/unbind" -> { val u = user(p); payPwd(u, p.s("paypwd")); for (k in listOf("bind_wx_id", "bind_wx_nick", "bind_wx_img")) u[k] = ""; null }
        "user/savecash" -> {
            val u = user(p); val amount = p.d("amount"); val wx = p.s("type") == "wx"
            need(amount > 0, "请输入提现金额"); need(amount <= u.d("balance"), "可提现余额不足")
            need(u.s(if (wx) "bind_wx_id" else "bankCardNumber").isNotEmpty(), if (wx) "请先绑定微信" else "请先绑定银行卡")
            credit(u, -amount, if (wx) "提现到微信" else "提现到银行卡"); null
        }
        "user/getNotice" -> mapOf("content" to (db["texts"] as Map<*, *>)[p.s("type")])
        "user/getInviteList" -> user(p).let { u ->
            val month = start(LocalDate.now().withDayOfMonth(1))
            mapOf("months" to team(u, "1").count { it.d("upgradedate") >= month }.toString(), "total" to team(u, "1").size.toString(),
                "state0" to team(u, "0").size.toString(), "list" to team(u, p.s("state")).map { pick(it, "id", "nick", "phone", "headimg") })
        }
        "user/editState" -> { (rows("users").find { it.s("id") == p.s("id") && it.s("state") == "0" } ?: throw Fail("该用户已确认"))["state"] = "1"; null }
        "user/getBalancelist" -> user(p).let { u ->
            mapOf("results" to page(rows("balance").filter { it.s("userid") == u.s("id") }.sortedByDescending { it.d("create_date") }, p).map { cd(it) })
        }
        "goods/getAddresslist" -> mapOf("results" to page(rows("addresses").filter { it.s("userid") == p.s("userid") }.sortedByDescending { it.s("type") }, p).map { cd(it) })
        "goods/addaddress" -> saveAddress(linkedMapOf("id" to nextId("addresses"), "userid" to user(p).s("id")), p)
        "goods/updateaddress" -> saveAddress(address(p.s("id")).also { need(it.s("userid") == p.s("userid"), "地址不存在") }, p)
        "goods/deladdress" -> { need(rows("addresses").removeIf { it.s("id") == p.s("id") }, "地址不存在"); null }
        "cart/getCartlist" -> mapOf("results" to cart(p.s("userid")).map { c ->
            cd(goods(c.s("goodsid"))).apply { put("id", c.s("id")); put("goodsid", c.s("goodsid")); put("num", c.s("num")) }
        })
        "cart/edit" -> {
            val u = user(p); val g = goods(p.s("goodsid"))
            val c = cart(u.s("id")).find { it.s("goodsid") == g.s("id") }
                ?: linkedMapOf<String, Any?>("id" to nextId("cart"), "userid" to u.s("id"), "goodsid" to g.s("id"), "num" to "0").also { rows("cart").add(it) }
            c["num"] = (c.s("num").toInt() + p.s("num").toInt()).toString()
            if (c.s("num").toInt() <= 0) rows("cart").remove(c)
            cart(u.s("id")).size.toString()
        }
        "cart/delcart" -> {
            val u = user(p)
            rows("cart").removeIf { it.s("userid") == u.s("id") && (p.s("id").isEmpty() || it.s("id") == p.s("id")) }
            cart(u.s("id")).size.toString()
        }
        "order/getTrace" -> trace(p.s("expressno"))
        "order/getExpressfee" -> money(fee(address(p.s("addressid")), lines(gson.fromJson(p.s("goodlist"), listType)).sumOf { (g, k) -> g.d("price") * k }))
        "order/createorder" -> createOrder(p)
        "order/getOrderlist" -> mapOf("results" to page(orders(user(p)).filter { p.s("state").isEmpty() || it.s("state") == p.s("state") }, p).map { od(it) })
        "order/getShopList" -> user(p).let { u ->
            val mine = rows("orders").filter { it.s("reselleruserid") == u.s("id") && it.s("state") in setOf("2", "99") }.sortedByDescending { it.d("createDate") }
            fun sum(s: String) = money(mine.filter { it.s("state") == s }.sumOf { it.d("paytotal") - it.d("pricetotal") })
            mapOf("shopCount" to mapOf("unsettotal" to sum("2"), "settotal" to sum("99"), "unsetnum" to mine.count { it.s("state") == "2" }.toString(),
                "setnum" to mine.count { it.s("state") == "99" }.toString()), "list" to page(mine, p).map { od(it) })
        }
        "order/cancelOrder" -> { val o = myOrder(p); need(o.s("state") == "0", "订单状态已变更"); o["state"] = "7"; null }
        "order/confirmgoods" -> {
            val o = myOrder(p); need(o.s("state") == "2", "订单状态已变更")
            o["state"] = "99"; o["finishdate"] = now(); o["settlementdate"] = now(); null
        }
        "order/delOrder" -> { val o = myOrder(p); need(o.s("state") in setOf("5", "7", "99"), "该订单不能删除"); rows("orders").remove(o); null }
        "order/getOrderInfo" -> myOrder(p).let { o -> mapOf("shopname" to o.s("shopname"), "goodlist" to o.list("items").map { cd(it) }, "order" to od(o)) }
        "pay/prePay" -> prePay(p)
        "order/getSaleInfo" -> user(p).let { u ->
            val me = setOf(u.s("id")); val team = team(u, "1").map { it.s("id") }.toSet()
            val day = start(LocalDate.now()); val month = start(LocalDate.now().withDayOfMonth(1))
            val last = start(LocalDate.now().withDayOfMonth(1).minusMonths(1)); val tm = sale(team, month); val (lv, next) = level(tm)
            mapOf("salePerson" to mapOf("days" to money(sale(me, day)), "months" to money(sale(me, month)), "total" to money(sale(me, 0))),
                "saleTeam" to mapOf("days" to money(sale(team, day)), "months" to money(tm)),
                "bonusPerson" to mapOf("amount" to money(sale(me, last, month) * rate()), "date" to LocalDate.now().withDayOfMonth(1).toString()),
                "bonusTeam" to mapOf("amount" to money(tm * lv.d("percent") / 100), "percent" to lv.s("percent") + "%", "level" to lv.s("level"),
                    "nextPercent" to next.s("percent") + "%", "nextLevel" to next.s("level")))
        }
        "order/getMonthSale" -> user(p).let { u ->
            val ym = try { YearMonth.parse(p.s("date")) } catch (e: Exception) { throw Fail("日期格式错误") }
            val from = start(ym.atDay(1)); val to = start(ym.plusMonths(1).atDay(1))
            val sp = sale(setOf(u.s("id")), from, to); val st = sale(team(u, "1").map { it.s("id") }.toSet(), from, to)
            mapOf("salePerson" to money(sp), "saleTeam" to money(st), "bonusPerson" to money(sp * rate()), "bonusTeam" to money(st * level(st).first.d("percent") / 100))
        }
        else -> throw Fail("接口不存在")
    }

    private fun getCode(p: Row): String {
        val phone = p.s("phone"); val known = rows("users").any { it.s("phone") == phone }
        need(phone.matches(Regex("1\\d{10}")), "请输入正确的手机号")
        if (p.s("type") == "1") need(!known, "该手机号已注册")
        if (p.s("type") == "2") need(known, "该手机号未注册")
        return String.format("%06d", rnd.nextInt(1000000)).also { codes["$phone/${p.s("type")}"] = it; println("SMS to $phone: $it") }
    }

    private fun upgrade(p: Row): Any {
        val inviter = inviter(p.s("inviteCode")); val phone = p.s("phone")
        if (rows("users").any { it.s("phone") == phone }) throw Fail("该手机号已注册", -1)
        need(phone in verified, "请先验证手机号"); need(p.s("password").isNotEmpty() && p.s("shopname").isNotEmpty(), "请填写密码和店铺名称")
        val id = nextId("users"); val code = (1..6).map { "ABCDEFGHJKMNPQRSTUVWXYZ23456789"[rnd.nextInt(31)] }.joinToString("")
        (db["invites"] as Row)[code] = id
        val u = linkedMapOf<String, Any?>("id" to id, "phone" to phone, "password" to p.s("password"), "paypwd" to "", "nick" to "店主" + phone.takeLast(4),
            "shopname" to p.s("shopname"), "headimg" to "", "shopid" to id, "shopqrcode" to String.format(db["qrcode"].toString(), code), "balance" to "0.00",
            "upgradedate" to now(), "inviter" to inviter.s("id"), "state" to "0")
        for (k in PROFILE) u.putIfAbsent(k, "")
        rows("users").add(u); verified.remove(phone)
        return profile(u)
    }

    private fun createOrder(p: Row): Any {
        val u = user(p); val a = address(p.s("addressid")); need(a.s("userid") == u.s("id"), "请选择收货地址")
        val lines = lines(gson.fromJson(p.s("goodlist").ifEmpty { "[]" }, listType))
        val o = order(u, rows("users").find { it.s("id") == p.s("reselleruserid") } ?: u, lines, a, nextId("orders"), now())
        for (k in listOf("receiver", "phone", "address")) if (p.s(k).isNotEmpty()) o[k] = p.s(k)
        o["remarks"] = p.s("remarks"); o["deliverymode"] = p.s("deliverymode")
        rows("orders").add(o)
        rows("cart").removeIf { c -> c.s("userid") == u.s("id") && lines.any { it.first.s("id") == c.s("goodsid") } }
        return mapOf("orderon" to o.s("orderno"), "amount" to o.s("paytotal"), "orderid" to o.s("id"), "expressfee" to o.s("expressfee"))
    }

    private fun order(u: Row, seller: Row, lines: List<Pair<Row, Int>>, a: Row, id: String, created: String): Row {
        val total = lines.sumOf { (g, k) -> g.d("price") * k }
        return linkedMapOf("id" to id, "orderno" to SimpleDateFormat("yyyyMMddHHmmss").format(Date(created.toLong() * 1000)) + id.padStart(4, '0'),
            "userid" to u.s("id"), "reselleruserid" to seller.s("id"), "shopname" to seller.s("shopname"), "addressid" to a.s("id"),
            "receiver" to a.s("receiver"), "phone" to a.s("phone"), "address" to a.s("pro") + a.s("city") + a.s("area") + a.s("address"),
            "total" to money(total), "paytotal" to money(total), "pricetotal" to money(total * (1 - rate())), "expressfee" to money(fee(a, total)),
            "state" to "0", "createDate" to created, "items" to lines.map { (g, k) ->
                linkedMapOf("goodsid" to g.s("id"), "goodsname" to g.s("goodname"), "goodname" to g.s("goodname"), "specs" to g.s("specs"), "price" to g.s("price"),
                    "orgprice" to g.s("orgprice"), "num" to k.toString(), "goodimg" to g.s("goodimg"), "specstype" to g.s("specstype"))
            })
    }

    private fun prePay(p: Row): Any? {
        val o = rows("orders").find { it.s("orderno") == p.s("orderno") } ?: throw Fail("订单不存在")
        need(o.s("state") == "0", "订单状态已变更")
        val amount = o.d("paytotal") + o.d("expressfee"); val pay = db["pay"] as Row
        return when (p.s("payment")) {
            "balance" -> {
                val u = user(o.s("userid")); payPwd(u, p.s("paypwd")); need(u.d("balance") >= amount, "余额不足")
                credit(u, -amount, "订单支付"); o["state"] = "1"; o["paydate"] = now(); o["payment"] = "balance"; null
            }
            "wx" -> linkedMapOf<String, Any?>("appid" to pay.s("wxAppId"), "noncestr" to hex(16), "package" to "Sign=WXPay", "partnerid" to pay.s("wxPartnerId"),
                "prepayid" to "wx" + hex(14), "timestamp" to now()).also { m ->
                m["sign"] = md5(m.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=" + pay.s("wxKey")).uppercase()
                o["prepayid"] = m["prepayid"]; o["payment"] = "wx"
            }
            "ali" -> {
                val biz = gson.toJson(mapOf("out_trade_no" to o.s("orderno"), "total_amount" to money(amount), "subject" to o.s("shopname"), "product_code" to "QUICK_MSECURITY_PAY"))
                val q = "app_id=${pay.s("aliAppId")}&biz_content=${enc(biz)}&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=${enc(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))}&version=1.0"
                // The sign here is the MD5 hex of the query with a key appended; for sign_type
                // RSA2, Alipay order strings carry a base64 SHA256withRSA signature, URL-encoded.
                o["payment"] = "ali"; "$q&sign=${md5(q + pay.s("aliKey"))}"
            }
            else -> throw Fail("不支持的支付方式")
        }
    }

    private fun trace(no: String): List<Any> {
        val o = rows("orders").find { no.isNotEmpty() && it.s("expressno") == no } ?: return emptyList()
        val t = o.d("senddate").toLong()
        val steps = mutableListOf(Triple(t, "揽收", "${o.s("express")}已揽收快件"), Triple(t + 86400, "运输", "快件已到达收件城市转运中心"),
            Triple(t + 172800, "派送", "快递员正在派送，请保持电话畅通"))
        if (o.s("state") == "99") steps.add(Triple(o.d("finishdate").toLong(), "签收", "快件已签收，签收人：${o.s("receiver")}"))
        val fmt = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        return steps.filter { it.first <= now().toLong() && (o.s("state") != "99" || it.first <= o.d("finishdate").toLong()) }.sortedByDescending { it.first }
            .map { mapOf("opeRemark" to it.third, "opeTime" to fmt.format(Date(it.first * 1000)), "opeName" to it.second, "waybillCode" to no) }
    }

    private fun cardBin(no: String): Any {
        // Matched numbers are always typed DC (debit); the card-BIN service being imitated also
        // reports credit cards, as CC.
        val bins = db["cardbins"] as Row
        val hit = bins.keys.filter { no.startsWith(it) }.maxByOrNull { it.length }
        return if (hit == null || no.length < 15) mapOf("validated" to false, "key" to no, "stat" to "ok", "messages" to listOf(mapOf("errorCodes" to "CARD_BIN_NOT_MATCH", "name" to "cardNo")))
        else mapOf("cardType" to "DC", "bank" to bins[hit], "key" to no, "messages" to emptyList<Any>(), "validated" to true, "stat" to "ok")
    }

    private fun sts(): Any {
        // Handed-out tokens stay valid until reset, and the Expiration an hour ahead is never
        // checked; OSS refuses requests once an STS token has expired.
        val ak = "STS." + hex(8); val token = hex(32); tokens[ak] = token
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        return mapOf("StatusCode" to 200, "AccessKeyId" to ak, "AccessKeySecret" to hex(16), "SecurityToken" to token,
            "Expiration" to iso.format(Date(System.currentTimeMillis() + 3600_000)))
    }

    private fun putObject(ex: HttpExchange, key: String, bytes: ByteArray): Reply {
        // Only the access key id and the security token must match a pair from sts(); the
        // signature after the colon is never checked, whereas OSS recomputes it from the request
        // and the key secret.
        val ak = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("OSS ").substringBefore(':')
        if (tokens[ak] == null || tokens[ak] != ex.requestHeaders.getFirst("x-oss-security-token"))
            return Reply(403, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>InvalidAccessKeyId</Code><Message>The security token is not valid.</Message><RequestId>${hex(12)}</RequestId><HostId>127.0.0.1</HostId></Error>".toByteArray(), "application/xml")
        objects[key] = bytes
        ex.responseHeaders.add("ETag", "\"" + hexOf(MessageDigest.getInstance("MD5").digest(bytes)).uppercase() + "\"")
        ex.responseHeaders.add("x-oss-request-id", hex(12))
        return Reply(200, ByteArray(0))
    }

    private fun saveAddress(a: Row, p: Row): Any? {
        need(p.s("receiver").isNotEmpty() && p.s("phone").isNotEmpty() && p.s("address").isNotEmpty(), "请填写完整的收货信息")
        for (k in listOf("receiver", "phone", "pro", "city", "area", "address", "type")) a[k] = p.s(k)
        if (rows("addresses").none { it === a }) rows("addresses").add(a)
        if (a.s("type") == "1") rows("addresses").filter { it.s("userid") == a.s("userid") && it !== a }.forEach { it["type"] = "0" }
        return null
    }

    private fun credit(u: Row, delta: Double, remark: String) {
        u["balance"] = money(u.d("balance") + delta)
        rows("balance").add(linkedMapOf("id" to nextId("balance"), "userid" to u.s("id"), "remark" to remark, "create_date" to now(),
            "balance" to u.s("balance"), "amount" to (if (delta > 0) "+" else "") + money(delta)))
    }

    private fun sale(ids: Set<String>, from: Long, to: Long = Long.MAX_VALUE) = rows("orders")
        .filter { it.s("reselleruserid") in ids && it.s("state") in setOf("1", "2", "99") && it.d("paydate").toLong() in from until to }.sumOf { it.d("paytotal") }

    private fun level(x: Double): Pair<Row, Row> {
        @Suppress("UNCHECKED_CAST") val ls = (db["levels"] as List<Row>).sortedBy { it.d("level") }
        val i = ls.indexOfLast { it.d("level") <= x }.coerceAtLeast(0)
        return ls[i] to ls[minOf(i + 1, ls.size - 1)]
    }

    private fun fee(a: Row, total: Double): Double {
        val e = db["express"] as Row
        return if (total >= e.d("free")) 0.0 else (e["remote"] as Row)[a.s("pro")]?.toString()?.toDouble() ?: e.d("fee")
    }

    private fun lines(items: List<Row>?): List<Pair<Row, Int>> = items.orEmpty().map { goods(it.s("goodsid")) to (it.s("num").toIntOrNull() ?: 0) }
        .also { l -> need(l.isNotEmpty() && l.all { it.second > 0 }, "请选择商品") }

    private fun user(id: String) = rows("users").find { it.s("id") == id && id.isNotEmpty() } ?: throw Fail("用户不存在")
    private fun user(p: Row, key: String = "userid") = user(p.s(key))
    private fun inviter(code: String) = (db["invites"] as Row)[code]?.let { user(it.toString()) } ?: throw Fail("邀请码无效")
    private fun team(u: Row, state: String) = rows("users").filter { it.s("inviter") == u.s("id") && it.s("state") == state }
    private fun goods(id: String) = rows("goods").find { it.s("id") == id } ?: throw Fail("商品不存在")
    private fun address(id: String) = rows("addresses").find { it.s("id") == id } ?: throw Fail("地址不存在")
    private fun cart(uid: String) = rows("cart").filter { it.s("userid") == uid }
    private fun orders(u: Row) = rows("orders").filter { it.s("userid") == u.s("id") }.sortedByDescending { it.d("createDate") }
    private fun myOrder(p: Row) = rows("orders").find { it.s("id") == p.s("id") && it.s("userid") == p.s("userid") } ?: throw Fail("订单不存在")
    private fun payPwd(u: Row, pwd: String) { need(u.s("paypwd").isNotEmpty(), "请先实名认证并设置支付密码"); need(u.s("paypwd") == pwd, "支付密码错误") }
    private fun check(phone: String, type: String, code: String) = need(code.isNotEmpty() && codes["$phone/$type"] == code, "验证码错误")
    private fun need(ok: Boolean, msg: String) { if (!ok) throw Fail(msg) }
    private fun rate() = (db["commission"] ?: 0).toString().toDouble()
    private fun nextId(t: String) = ((rows(t).maxOfOrNull { it.s("id").toLongOrNull() ?: 0L } ?: 0L) + 1).toString()
    private fun page(l: List<Row>, p: Row) = l.drop(((p.s("page").toIntOrNull() ?: 1).coerceAtLeast(1) - 1) * 10).take(10)
    private fun pick(r: Map<String, Any?>, vararg keys: String): Row = LinkedHashMap<String, Any?>().apply { for (k in keys) if (r.containsKey(k)) put(k, r.s(k)) }
    private fun cd(r: Row) = pick(r, *CD)
    private fun od(o: Row) = pick(o, *OD).apply { put("list", o.list("items").map { cd(it) }); put("goodslist", o.list("items").map { cd(it) }) }
    private fun profile(u: Row) = pick(u, *PROFILE)
    private fun days(r: Row) { for (k in DATES) r[k]?.toString()?.takeIf { it.startsWith("-") }?.let { r[k] = (now().toLong() + (it.toDouble() * 86400).toLong()).toString() } }
    private fun start(d: LocalDate) = d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
    private fun now() = (System.currentTimeMillis() / 1000).toString()
    private fun money(d: Double) = String.format(Locale.US, "%.2f", d)
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun hex(n: Int) = hexOf(ByteArray(n).also { rnd.nextBytes(it) })
    private fun hexOf(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun md5(s: String) = hexOf(MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)))

    private companion object {
        val OPEN = setOf("goods/getGoodsType", "banner/getList", "goods/getHotgoods", "goods/getRecommendgoods")
        val DATES = listOf("create_date", "createDate", "paydate", "senddate", "finishdate", "applydate", "settlementdate", "upgradedate")
        val EDITABLE = listOf("nick", "shopname", "headimg", "bankUsername", "bankCardNumber", "bind_wx_id", "bind_wx_nick", "bind_wx_img")
        val PROFILE = arrayOf("id", "phone", "nick", "shopname", "headimg", "shopid", "shopqrcode", "balance", "wx_open_id", "realname",
            "bankUsername", "bankCardNumber", "bind_wx_id", "bind_wx_img", "bind_wx_nick", "upgradedate")
        val GD = arrayOf("id", "goodname", "goodimg", "price", "orgprice", "specstype")
        val CD = ("title content create_date img typeid id receiver phone pro city area address type headimg nick goodimg goodname goodsname goodsid " +
            "num price orgprice specstype specs burden netcount expirationdate store producedate savemethod eatmethod producepermit execute retailer " +
            "producer amount balance remark").split(" ").toTypedArray()
        val OD = ("id userid receiver phone address orderno total paytotal pricetotal shopname state expressfee express expressno createDate " +
            "paydate senddate finishdate applydate settlementdate").split(" ").toTypedArray()
    }
}

private fun Map<String, Any?>.s(k: String): String = when (val v = this[k]) {
    null -> ""
    is Double -> if (v % 1 == 0.0) v.toLong().toString() else v.toString()
    else -> v.toString()
}

private fun Map<String, Any?>.d(k: String) = s(k).toDoubleOrNull() ?: 0.0

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.list(k: String) = (this[k] as? List<Row>).orEmpty()

/** Starts the stand-in by hand: `java -cp <classes>:kotlin-stdlib.jar:gson.jar standin.StandInServerKt [port]`; prints the -D flags for the app. */
fun main(args: Array<String>) {
    val s = StandInServer(args.firstOrNull()?.toInt() ?: 8080)
    s.addresses().forEach { (k, v) -> println("-D$k=$v") }
}
