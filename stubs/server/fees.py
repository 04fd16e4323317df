"""Property fees (appServer_rLife.ashx, type=<name>_jf, on fees.example and server.example): the houses a
user has bound that carry fees, their unpaid monthly charges, a month's charge lines, the paid history,
and pay orders (Alipay, WeChat Pay). An order is paid only by the pay service's notice,
alipay/notify.htm?out_trade_no=<no>&trade_status=TRADE_SUCCESS; its charges then move into the history."""
import base64
import hashlib
import json
import time
from urllib.parse import urlencode

import state
from state import data

FAIL = "fail"


def fees():
    return data["fees"]


def user_houses(user_name):
    """The fee houses whose community, building, unit and house the user has bound."""
    bound = {(b["community"], b["building"], b["unit"], b["house"]) for b in state.bindings(user_name)}
    return [h for h in fees()["houses"] if (h["community"], h["building"], h["unit"], h["house"]) in bound]


def fc_name(h):
    return "%s：%s%s" % (state.community(h["community"])["name"], state.unit_label(h), h["house"])


def paid_ids():
    return {i for o in fees()["orders"] if o["status"] == "paid" for i in o["chargeIds"]}


def unpaid(cellid):
    paid = paid_ids()
    return [c for c in fees()["charges"] if c["cellid"] == cellid and c["id"] not in paid]


def money(c):
    return float(c["amount"]) + float(c["weiyueAmount"])


def months(charges):
    by_month = {}
    for c in charges:
        by_month.setdefault(c["month"], []).append(c)
    return sorted(by_month.items())


def month_names(month):
    year, mon = month.split("-")
    return {"yearName": year + "年", "monthName": "%d月份" % int(mon), "monthDate": month}


def cell(p):
    try:
        return int(p.get("cellID") or 0)
    except ValueError:
        return 0


def fc_list(p):
    return {"result": "success", "imgPath": fees()["banner"]["imgPath"], "imgURL": fees()["banner"]["imgURL"],
            "fcList": [{"lpid": h["lpid"], "cellid": h["cellid"], "fcName": fc_name(h), "": h["isXsd"]}
                       for h in user_houses(p.get("userName"))]}


def qf_list(p):
    """Unpaid charges by month, oldest first (the app ticks months from the first one)."""
    cellid = cell(p)
    if not any(h["cellid"] == cellid for h in fees()["houses"]):
        return {"result": FAIL, "msg": "房产不存在"}
    qf = []
    for month, charges in months(unpaid(cellid)):
        ids = ",".join(str(c["id"]) for c in charges)
        qf.append(dict(month_names(month), searchOrderNo="%d%s" % (cellid, month.replace("-", "")),
                       detailIDs=ids, singleDetailIDs=ids, moneySum="%.2f" % sum(money(c) for c in charges),
                       detailList=[{"t_fiId": c["itemId"], "t_fiName": c["name"], "fiMoney": round(money(c), 2)}
                                   for c in charges]))
    return {"result": "success", "qfList": qf}


def fee_desc(c):
    names = month_names(c["month"])
    return names["yearName"] + names["monthName"].replace("份", "") + c["name"]


def qf_detail(p):
    ids = set((p.get("detailIDs") or "").split(","))
    charges = [c for c in unpaid(cell(p)) if str(c["id"]) in ids and c["month"] == p.get("monthDate")]
    return {"result": "success", "qfDetailList": {
        "moneySum": "%.2f" % sum(money(c) for c in charges),
        "detailList": [{"ChargeId": str(c["id"]), "Name": c["name"], "Amount": c["amount"],
                        "WeiyueDays": str(c["weiyueDays"]), "WeiyueAmount": c["weiyueAmount"],
                        "FeeDesc": fee_desc(c),
                        "ThisDate": c["month"] + "-01"} for c in charges]}}


def payment_history(p):
    """Paid charges by month, newest first; one line per order that paid in that month."""
    cellid, charges = cell(p), {c["id"]: c for c in fees()["charges"]}
    history = {}
    for o in fees()["orders"]:
        if o["status"] != "paid" or o["cellid"] != cellid:
            continue
        for month, paid in months([charges[i] for i in o["chargeIds"]]):
            history.setdefault(month, []).append({
                "": "%s-%s" % (o["no"], month), "p_voucherNo": o["no"], "p_money": round(sum(money(c) for c in paid), 2),
                "p_payTypeName": o["payType"], "p_paySuccessTime": o["time"]})
    return {"result": "success", "phList": [dict(month_names(m), detailList=items)
                                            for m, items in sorted(history.items(), reverse=True)]}


def order(p, pay_type, prefix):
    """A pending order for the chosen unpaid charges (chargeIds: months split by |, charges by ,);
    totalFee must be their sum."""
    cellid, open_charges = cell(p), {str(c["id"]): c for c in unpaid(cell(p))}
    ids = [i for month in (p.get("chargeIds") or "").split("|") for i in month.split(",") if i]
    if not ids or any(i not in open_charges for i in ids):
        return None, {"result": FAIL, "msg": "费用已缴或不存在"}
    total = sum(money(open_charges[i]) for i in ids)
    try:
        if abs(float(p.get("totalFee")) - total) > 0.005:
            raise ValueError
    except (TypeError, ValueError):
        return None, {"result": FAIL, "msg": "缴费金额不符"}
    o = {"no": "%s%d%04d" % (prefix, cellid, len(fees()["orders"]) + 1), "cellid": cellid, "payType": pay_type,
         "chargeIds": [open_charges[i]["id"] for i in ids], "total": "%.2f" % total, "status": "pending",
         "userName": p.get("userName"), "time": ""}
    fees()["orders"].append(o)
    return o, None


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def alipay_pay(p):
    """The Base64 of the Alipay H5 pay URL of a new order."""
    o, failed = order(p, "支付宝", "ZFB")
    if failed:
        return failed
    query = urlencode({"out_trade_no": o["no"], "total_fee": o["total"], "subject": "物业费",
                       "return_url": "http://fees.example/alipay/return.htm"})
    return {"result": "success", "url": b64("http://fees.example/alipay/cashier.htm?" + query)}


def wx_pay(p):
    """The Base64 of the WeChat PayReq fields (JSON) of a new order, signed with MD5."""
    o, failed = order(p, "微信支付", "WX")
    if failed:
        return failed
    req = {"appid": "YOUR_WX_APPID", "partnerid": "1900000109", "prepayid": "wx" + o["no"], "package": "Sign=WXPay",
           "noncestr": hashlib.md5(o["no"].encode()).hexdigest(), "timestamp": str(int(time.time()))}
    signed = "&".join("%s=%s" % kv for kv in sorted(req.items())) + "&key=" + fees()["wxKey"]
    req["sign"] = hashlib.md5(signed.encode("utf-8")).hexdigest().upper()
    return {"result": "success", "parameters": b64(json.dumps(req))}


def find_order(p):
    return next((o for o in fees()["orders"] if o["no"] == p.get("out_trade_no")), None)


def cashier(p):
    o = find_order(p)
    if o is None:
        return {"result": FAIL, "msg": "订单不存在"}
    return {"result": "success", "out_trade_no": o["no"], "total_fee": o["total"],
            "trade_status": "TRADE_SUCCESS" if o["status"] == "paid" else "WAIT_BUYER_PAY"}


def notify(p):
    """The pay service's notice that an order is paid."""
    o = find_order(p)
    if o is None or p.get("trade_status") != "TRADE_SUCCESS":
        return {"result": FAIL}
    if o["status"] != "paid":
        o.update(status="paid", time=time.strftime("%Y-%m-%d %H:%M:%S"))
    return {"result": "success"}


A = "appserver_rlife.ashx/"
ROUTES = {A + "getFCList_jf": fc_list, A + "getQFList_jf": qf_list, A + "getQFDetail_jf": qf_detail,
          A + "getPaymentHistory_jf": payment_history, A + "alipayPay_jf": alipay_pay, A + "wxPay_jf": wx_pay,
          "alipay/cashier.htm": cashier, "alipay/notify.htm": notify}
