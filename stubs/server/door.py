"""Door service (.../RemoteDoorServiceManage/<name>): the community gates and unit doors a phone
sees, remote unlock, temporary passwords. Gates are a community's "gates", unit doors a unit's
"remoteDoors"; which doors a phone may open is data["doorRights"][phone] (door ids). Every reply
echoes unlockType, the endpoint's name."""
import random

import state
from state import data

NOT_BOUND = {"result": 0, "msg": "未绑定该小区的房产"}


def bound_units(phone, c):
    """The units of the phone's houses in community c, each once: (binding, unit)."""
    seen = {}
    for b in state.bindings(phone, c["code"]):
        seen.setdefault((b["building"], b["unit"]), b)
    return [(b, state.unit(c["code"], b["building"], b["unit"])) for b in seen.values()]


def door(door_id):
    for c in data["communities"]:
        for d in c.get("gates", []):
            if d["id"] == door_id:
                return d
        for b in c["buildings"]:
            for u in b["units"]:
                for d in u.get("remoteDoors", []):
                    if d["id"] == door_id:
                        return d
    return None


def community_devices(p):
    c = state.community(p.get("community"))
    units = bound_units(p.get("phone"), c) if c else []
    if not units:
        return dict(NOT_BOUND, unlockType="getCommunityDevices")
    return {"result": 1, "unlockType": "getCommunityDevices", "communityCode": c["code"],
            "communityDevices": c.get("gates", []),
            "unitDevices": [{"name": state.unit_label(b), "devices": u.get("remoteDoors", [])} for b, u in units]}


def allowed(p, unlock_type):
    """The door if the phone may use it, else the reply: 0 unknown door, 13 no right."""
    d = door(p.get("deviceId"))
    if d is None:
        return None, {"result": 0, "unlockType": unlock_type}
    if d["id"] not in data.get("doorRights", {}).get(p.get("phone"), []):
        return None, {"result": 13, "unlockType": unlock_type}
    return d, None


def unlock(p):
    """1 opened; 10 the door is offline; 13 no right; 0 unknown door."""
    d, refused = allowed(p, "unlock")
    if refused:
        return refused
    if d["state"] != 1:
        return {"result": 10, "unlockType": "unlock"}
    data.setdefault("opened", []).append({"door": d["id"], "phone": p.get("phone")})
    return {"result": 1, "unlockType": "unlock"}


def open_pwd_to_wx(p):
    """A fresh six-digit password per call; the door accepts the latest one."""
    d, refused = allowed(p, "getOpenPwdToWX")
    if refused:
        return refused
    password = "%06d" % random.randrange(1000000)
    data.setdefault("doorPasswords", {})[d["id"]] = password
    return {"result": 1, "unlockType": "getOpenPwdToWX", "password": password}


def devices(p):
    """Per house of the phone: the community's gates and the unit's doors."""
    phone, found = p.get("phone"), []
    for b in state.bindings(phone):
        c = state.community(b["community"])
        u = state.unit(c["code"], b["building"], b["unit"])
        found.append({"phone": phone, "name": c["name"] + state.unit_label(b) + b["house"],
                      "community": int("".join(ch for ch in c["code"] if ch.isdigit())),
                      "building": int(b["building"]), "unit": int(b["unit"]), "house": int(b["house"]),
                      "communityCode": c["code"], "devices": c.get("gates", []) + u.get("remoteDoors", [])})
    return {"result": 1 if found else 0, "unlockType": "getDevices", "list": found}


ROUTES = {"remotedoorservicemanage/getCommunityDevices": community_devices,
          "remotedoorservicemanage/unlock": unlock,
          "remotedoorservicemanage/getOpenPwdToWX": open_pwd_to_wx,
          "remotedoorservicemanage/getDevices": devices}
