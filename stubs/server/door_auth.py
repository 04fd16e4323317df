"""Door service, authorisations and the older door screens (.../RemoteDoorServiceManage/<name>):
whom a phone has authorised on its houses (data["authorizations"]: owner, house, phone, remark),
who authorised it, adding and removing them, a temporary door password sent by SMS (the gateway
stand-in is stubs/sms.log), and the community > building > unit > house directory. Houses go by
numbers here: the community's code digits, building, unit, house. Every reply echoes unlockType."""
import random
import time

import door
import state
from state import data


def number(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return None


def community_number(code):
    return int("".join(ch for ch in code if ch.isdigit()))


def key(b):
    """A binding (or an authorisation) as the app names its house: four numbers."""
    return community_number(b["community"]), int(b["building"]), int(b["unit"]), int(b["house"])


def house_entry(b, users):
    c = state.community(b["community"])
    community, building, unit, house = key(b)
    return {"community": community, "building": building, "unit": unit, "house": house,
            "houseName": c["name"] + state.unit_label(b) + b["house"], "users": users}


def nickname(phone):
    return data["users"].get(phone, {}).get("nickname", "")


def authorizations():
    return data.setdefault("authorizations", [])


def user_device_houses(p):
    """The phone's houses, each with the people it has authorised there."""
    phone = p.get("phone")
    if phone not in data["users"]:
        return {"result": 0, "unlockType": "getUserDeviceHouses"}
    houses = [house_entry(b, [{"phone": a["phone"], "name": nickname(a["phone"]), "remark": a["remark"]}
                              for a in authorizations() if a["owner"] == phone and key(a) == key(b)])
              for b in state.bindings(phone)]
    return {"result": 1, "unlockType": "getUserDeviceHouses", "list": houses}


def authorized_users2(p):
    """The houses others have authorised the phone on, each with who did ("空": no remark)."""
    phone = p.get("phone")
    if phone not in data["users"]:
        return {"result": 0, "unlockType": "getAuthorizedUsers2"}
    houses = [house_entry(a, [{"phone": a["owner"], "name": nickname(a["owner"]), "remark": "空"}])
              for a in authorizations() if a["phone"] == phone]
    return {"result": 1, "unlockType": "getAuthorizedUsers2", "list": houses}


def owned(p):
    """The phone's binding of the house the request names, or None."""
    wanted = tuple(number(p.get(k)) for k in ("community", "building", "unit", "house"))
    return next((b for b in state.bindings(p.get("phone")) if key(b) == wanted), None)


def save_authorized_user(p):
    """1 saved; 13 not the phone's house; 15 no such user; 14 already authorised there; 0 itself."""
    b, u_phone = owned(p), p.get("uPhone")
    if b is None:
        return {"result": 13, "unlockType": "saveAuthorizedUser"}
    if u_phone not in data["users"]:
        return {"result": 15, "unlockType": "saveAuthorizedUser"}
    if u_phone == b["phone"]:
        return {"result": 0, "unlockType": "saveAuthorizedUser"}
    if any(a["owner"] == b["phone"] and a["phone"] == u_phone and key(a) == key(b) for a in authorizations()):
        return {"result": 14, "unlockType": "saveAuthorizedUser"}
    authorizations().append({"owner": b["phone"], "community": b["community"], "building": b["building"],
                             "unit": b["unit"], "house": b["house"], "phone": u_phone,
                             "remark": p.get("remark", "")})
    return {"result": 1, "unlockType": "saveAuthorizedUser"}


def del_authorized_user(p):
    """1 removed; 13 not the phone's house; 0 nobody of that phone authorised there."""
    b = owned(p)
    if b is None:
        return {"result": 13, "unlockType": "delAuthorizedUser"}
    found = [a for a in authorizations()
             if a["owner"] == b["phone"] and a["phone"] == p.get("uPhone") and key(a) == key(b)]
    for a in found:
        authorizations().remove(a)
    return {"result": 1 if found else 0, "unlockType": "delAuthorizedUser"}


def open_pwd_to_sms(p):
    """1 sent; 13 no right; 0 unknown door; 2 that number has had its SMS passwords for today."""
    d, refused = door.allowed(p, "getOpenPwdToSMS")
    if refused:
        return refused
    sent = data.setdefault("smsPasswordsSent", {})
    today = p.get("smsPhone") + time.strftime(" %Y-%m-%d")
    if sent.get(today, 0) >= data["smsPasswordsPerDay"]:
        return {"result": 2, "unlockType": "getOpenPwdToSMS"}
    sent[today] = sent.get(today, 0) + 1
    password = "%06d" % random.randrange(1000000)
    data.setdefault("doorPasswords", {})[d["id"]] = password  # the door accepts the latest one
    state.send_sms(p.get("smsPhone"), password, "door", d["id"])
    return {"result": 1, "unlockType": "getOpenPwdToSMS"}


def directory(unlock_type, items):
    """items: a list of {id, name}, or None when the parent asked for doesn't exist (result 0)."""
    if items is None:
        return {"result": 0, "unlockType": unlock_type}
    return {"result": 1, "unlockType": unlock_type, "list": [{"id": i["id"], "name": i["name"]} for i in items]}


def communitys(p):
    known = p.get("phone") in data["users"]
    return directory("getCommunitys", [{"id": c["code"], "name": c["name"]} for c in data["communities"]]
                     if known else None)


ROUTES = {"remotedoorservicemanage/getUserDeviceHouses": user_device_houses,
          "remotedoorservicemanage/getAuthorizedUsers2": authorized_users2,
          "remotedoorservicemanage/saveAuthorizedUser": save_authorized_user,
          "remotedoorservicemanage/delAuthorizedUser": del_authorized_user,
          "remotedoorservicemanage/getOpenPwdToSMS": open_pwd_to_sms,
          "remotedoorservicemanage/getCommunitys": communitys,
          "remotedoorservicemanage/getBuildings": lambda p: directory(
              "getBuildings", state.buildings(p.get("community"))),
          "remotedoorservicemanage/getUnits": lambda p: directory(
              "getUnits", state.units(p.get("community"), p.get("building"))),
          "remotedoorservicemanage/getHouses": lambda p: directory(
              "getHouses", state.houses(p.get("community"), p.get("building"), p.get("unit")))}
