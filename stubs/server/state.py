"""State of the stand-in server: loaded from seed.json, kept in memory, changed by the requests."""
import json
import os
import threading

HERE = os.path.dirname(os.path.abspath(__file__))
SEED = os.path.join(HERE, "seed.json")
SMS_LOG = os.path.join(os.path.dirname(HERE), "sms.log")

LOCK = threading.RLock()  # one request at a time changes or reads the state
data = {}


def reset():
    with open(SEED, encoding="utf-8") as f:
        seed = json.load(f)
    data.clear()
    data.update(seed)
    data.update(codes={}, clicks=[], phoneBooks={})


def send_sms(phone, *words):
    """Stands in for the SMS gateway: appends the message to stubs/sms.log."""
    with open(SMS_LOG, "a", encoding="utf-8") as sms:
        sms.write(" ".join([str(phone)] + [str(w) for w in words]) + "\n")


def find(items, item_id):
    return next((i for i in items if i.get("id", i.get("code")) == item_id), None)


def community(code):
    return find(data["communities"], code)


def community_by_wuye(wuye_code):
    return next((c for c in data["communities"] if c["wuyeCode"] == wuye_code), None)


def buildings(code):
    c = community(code)
    return None if c is None else c["buildings"]


def units(code, building):
    b = find(buildings(code) or [], building)
    return None if b is None else b["units"]


def unit(code, building, unit_id):
    return find(units(code, building) or [], unit_id)


def houses(code, building, unit_id):
    u = unit(code, building, unit_id)
    return None if u is None else u["houses"]


def house(code, building, unit_id, house_id):
    return find(houses(code, building, unit_id) or [], house_id)


def bindings(phone, code=None):
    return [b for b in data["bindings"] if b["phone"] == phone and code in (None, b["community"])]


def unit_label(b):
    return "%d号楼%d单元" % (int(b["building"]), int(b["unit"]))
