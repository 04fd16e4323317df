"""Family service (my.Config.SERVER_URL: .../SuperKeySSOServiceManage/<op>): the members that a
house's owner keeps. Only the owner (the first phone on record for the house) sees or changes them.
A member's regState is whether the phone is a registered user, state whether it has the house bound.
Each reply echoes the op as myType, which the screens route on."""
import time

import state
from state import data

WHERE = ("community", "building", "unit", "house")


def owned(p):
    """The house and its member list when the caller (phone) owns it, else (None, None)."""
    h = state.house(*(p.get(k) for k in WHERE))
    if h is None or h["phones"][0] != p.get("phone"):
        return None, None
    return h, data["families"].setdefault("/".join(p[k] for k in WHERE), [])


def bound(p, phone):
    return [b for b in state.bindings(phone, p["community"]) if all(b[k] == p[k] for k in WHERE[1:])]


def member(members, phone):
    return next((m for m in members if m["phone"] == phone), None)


def show_family_list(p):
    h, members = owned(p)
    if h is None:
        return {"myType": "showFamilyList", "result": 0}
    return {"myType": "showFamilyList", "result": 1, "familyList": [
        dict(m, regState=int(m["phone"] in data["users"]), state=int(bool(bound(p, m["phone"]))))
        for m in members]}


def add_family(p):
    """2: the phone is in the family already; 3: it is the owner's. The member may then bind the house."""
    h, members = owned(p)
    phone = p.get("familyPhone", "")
    if h is None or not p.get("familyName") or not phone:
        return {"myType": "addFamily", "result": 0}
    if member(members, phone):
        return {"myType": "addFamily", "result": 2}
    if phone == h["phones"][0]:
        return {"myType": "addFamily", "result": 3}
    ids = [m["id"] for ms in data["families"].values() for m in ms]
    members.append({"id": max(ids, default=0) + 1, "owner": p["familyName"], "phone": phone,
                    "sex": int(p.get("sex") or 1), "type": int(p.get("type") or 2),
                    "createDate": time.strftime("%Y-%m-%d %H:%M:%S")})
    if phone not in h["phones"]:
        h["phones"].append(phone)
    return {"myType": "addFamily", "result": 1}


def relieve_family_bind_house(p):
    """2: the member has not bound the house."""
    h, members = owned(p)
    if h is None or not member(members, p.get("familyPhone")):
        return {"myType": "relieveFamilyBindHouse", "result": 0}
    gone = bound(p, p["familyPhone"])
    data["bindings"] = [b for b in data["bindings"] if b not in gone]
    return {"myType": "relieveFamilyBindHouse", "result": 1 if gone else 2}


def del_family(p):
    """Drops the member, its binding and its right to bind the house; 2: not a member."""
    h, members = owned(p)
    if h is None:
        return {"myType": "delFamily", "result": 0}
    m = member(members, p.get("familyPhone"))
    if m is None:
        return {"myType": "delFamily", "result": 2}
    members.remove(m)
    gone = bound(p, m["phone"])
    data["bindings"] = [b for b in data["bindings"] if b not in gone]
    if m["phone"] in h["phones"]:
        h["phones"].remove(m["phone"])
    return {"myType": "delFamily", "result": 1}


S = "superkeyssoservicemanage/"
ROUTES = {S + "showFamilyList": show_family_list, S + "addFamily": add_family,
          S + "relieveFamilyBindHouse": relieve_family_bind_house, S + "delFamily": del_family}
