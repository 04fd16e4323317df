"""Property (WY) services: superkeyserver.ashx (getTelBook, getUserInfo; op=<name>) and
appServer_rLife.ashx/saveClickFunPoint."""
import time

import state
from sso import housekeepers
from state import data


def tel_book(p):
    """The community's tel book (data[]) and the phone's unit housekeepers (phoneList[], HandleMessageCallback)."""
    c = state.community_by_wuye(p.get("wuYeCode"))
    if c is None:
        return {"result": 0, "data": [], "phoneList": []}
    return {"result": 1, "data": [dict(e, wuyeCode=c["wuyeCode"]) for e in c["telBook"]],
            "phoneList": housekeepers(c, p.get("phone"))}


def user_info(p):
    user = data["users"].get(p.get("userName"))
    if user is None or not p.get("ssoKey") or user.get("secretKey") != p.get("ssoKey"):
        return {"status": False}
    return {"status": True, "memberLevel": user["memberLevel"], "scores": user["scores"], "hbCount": user["hbCount"]}


def save_click(p):
    data["clicks"].append(dict(p, time=time.time()))
    return {"result": 1, "count": sum(1 for c in data["clicks"] if c.get("fpCode") == p.get("fpCode"))}


ROUTES = {"superkeyserver.ashx/getTelBook": tel_book, "superkeyserver.ashx/getUserInfo": user_info,
          "appserver_rlife.ashx/saveClickFunPoint": save_click}
