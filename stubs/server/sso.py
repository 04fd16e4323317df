"""SSO service (.../SuperKeySSOServiceManage/<name>): accounts, verification codes, regions,
communities, houses and their bindings, home-page banners and the phone book."""
import hashlib
import random
import re
import time
import uuid

import state
from state import data

PHONE = re.compile(r"^1[3-9]\d{9}$")  # the app's REGEX_MOBILE
CODE_WINDOW = 60  # seconds; RegisterFrament counts 60 s down after a code is sent
CODE_LIFETIME = 600


def md5(text):
    return hashlib.md5(text.encode("utf-8")).hexdigest()


def number(p, key):
    try:
        return int(p.get(key) or 0)
    except ValueError:
        return 0


def login(p):
    user = data["users"].get(p.get("phone"))
    if user is None:
        return {"result": 4}
    if user.get("locked"):
        return {"result": 3}
    if user["password"] != p.get("password"):
        return {"result": 2}
    user["secretKey"] = uuid.uuid4().hex
    return {"result": 1, "secretKey": user["secretKey"], "nickname": user["nickname"],
            "passwordMd5": md5(user["password"])}


def get_verification(p):
    """flag 1 (register): 1 sent, 2 too frequent, 3 user exists, 5 bad phone; flag 2 (reset): 4 no user."""
    phone, flag = p.get("phone", ""), number(p, "flag")
    if not PHONE.match(phone):
        return {"result": 5}
    if flag not in (1, 2):
        return {"result": 0}
    exists = phone in data["users"]
    if flag == 1 and exists:
        return {"result": 3}
    if flag == 2 and not exists:
        return {"result": 4}
    last = data["codes"].get(phone)
    if last and time.time() - last["time"] < CODE_WINDOW:
        return {"result": 2}
    code = "%06d" % random.randrange(1000000)
    data["codes"][phone] = {"code": code, "flag": flag, "time": time.time()}
    state.send_sms(phone, code, flag)
    return {"result": 1}


def use_code(phone, code, flag):
    sent = data["codes"].get(phone)
    if not sent or sent["code"] != code or sent["flag"] != flag or time.time() - sent["time"] > CODE_LIFETIME:
        return False
    del data["codes"][phone]
    return True


def register(p):
    phone, password = p.get("phone", ""), p.get("password", "")
    if phone in data["users"]:
        return {"result": 2}
    if len(password) < 6 or not use_code(phone, p.get("code"), 1):
        return {"result": 0}
    data["users"][phone] = {"password": password, "nickname": p.get("nickname") or phone, "avatar": "",
                            "memberLevel": 1, "scores": 0, "hbCount": 0}
    return {"result": 1}


def back_pwd(p):
    phone, password = p.get("phone", ""), p.get("password", "")
    user = data["users"].get(phone)
    if user is None:
        return {"result": 4}
    if len(password) < 6 or not use_code(phone, p.get("code"), 2):
        return {"result": 0}
    user.update(password=password, locked=False)
    return {"result": 1}


def update_pwd(p):
    user = data["users"].get(p.get("phone"))
    if user is None:
        return {"result": 4}
    if user["password"] != p.get("password"):
        return {"result": 2}
    if len(p.get("newpassword", "")) < 6:
        return {"result": 0}
    user["password"] = p["newpassword"]
    return {"result": 1, "passwordMd5": md5(user["password"])}


def update_personel_info(p):
    user = data["users"].get(p.get("phone"))
    nickname, avatar = p.get("nickName", ""), p.get("headportrait", "")
    if user is None or not (nickname or avatar):
        return {"result": 0}
    if nickname:
        user["nickname"] = nickname
    if avatar:
        user["avatar"] = avatar
    return {"result": 1}


def head_portrait(p):
    user = data["users"].get(p.get("phone"))
    return {"result": 0} if user is None else {"result": 1, "headportrait": user["avatar"]}


def regions(p):
    pid = number(p, "pid")
    return {"result": 1, "list": [{k: r[k] for k in ("id", "name", "level", "code")}
                                  for r in data["regions"] if r["pid"] == pid]}


def communities(p):
    return {"result": 1, "list": [{"id": c["code"], "name": c["name"], "wuyeCode": c["wuyeCode"],
                                   "prefixCode": c["prefixCode"]}
                                  for c in data["communities"] if c["region"] == p.get("regionId")]}


def community_json(c):
    region = next((r for r in data["regions"] if r["code"] == c["region"]), {})
    return {"id": c["code"], "community": c["code"], "commuityName": c["name"], "wuyeCode": c["wuyeCode"],
            "prefixCode": c["prefixCode"], "region": c["region"], "regionName": region.get("name", "")}


def region_info(p):
    c = state.community(p.get("community"))
    return {"result": 0} if c is None else dict(community_json(c), result=1)


def id_names(items):
    return {"result": 0} if items is None else {"result": 1, "list": [{"id": i["id"], "name": i["name"]} for i in items]}


def owner_type(b):
    h = state.house(b["community"], b["building"], b["unit"], b["house"])
    return "1" if h and h["phones"][0] == b["phone"] else "2"


def bind(phone, code, building, unit, house_id, owner_name):
    key = dict(phone=phone, community=code, building=building, unit=unit, house=house_id)
    if not any(all(b[k] == v for k, v in key.items()) for b in data["bindings"]):
        data["bindings"].append(dict(key, ownerName=owner_name))


def bind_house(p):
    """Only a phone on record for the house may bind it."""
    h = state.house(p.get("community"), p.get("building"), p.get("unit"), p.get("house"))
    if h is None or p.get("phone") not in h["phones"]:
        return {"result": 0}
    bind(p["phone"], p["community"], p["building"], p["unit"], p["house"], p.get("owner") or h["owner"])
    return {"result": 1}


def auto_bind_house(p):
    c, phone, bound = state.community(p.get("community")), p.get("phone"), 0
    for b in (c or {}).get("buildings", []):
        for u in b["units"]:
            for h in u["houses"]:
                if phone in h["phones"]:
                    bind(phone, c["code"], b["id"], u["id"], h["id"], h["owner"])
                    bound += 1
    return {"result": 1 if bound else 0, "count": bound}


def relieve_bind_house(p):
    """Drops the phone's binding; the owner (type 1) with isDelFamily 1 drops the others on that house too."""
    where = {k: p.get(k) for k in ("community", "building", "unit", "house")}
    on_house = [b for b in data["bindings"] if all(b[k] == v for k, v in where.items())]
    gone = [b for b in on_house if b["phone"] == p.get("phone")]
    if gone and p.get("type") == "1" and p.get("isDelFamily") == "1":
        gone = on_house
    data["bindings"] = [b for b in data["bindings"] if b not in gone]
    return {"result": 1 if gone else 0}


def binded_communitys(p):
    houses = []
    for b in state.bindings(p.get("phone")):
        houses.append(dict(community_json(state.community(b["community"])), building=b["building"],
                           unit=b["unit"], house=b["house"], ownerType=owner_type(b), ownerName=b["ownerName"]))
    return {"result": 1, "list": houses}


def banner(kind):
    def answer(p):
        """The stored list and version; 2 (nothing to rebuild) when the client has that version."""
        c = state.community(p.get("community"))
        if c is None:
            return {"result": 0, "version": 0, "list": []}
        b = c.get("banners", {}).get(kind) or data["banners"].get(kind, {"version": 0, "list": []})
        if number(p, "version") == b["version"]:
            return {"result": 2, "version": b["version"], "list": []}
        return {"result": 1, "version": b["version"], "list": b["list"]}
    return answer


def housekeepers(c, phone):
    keepers = {}
    for b in state.bindings(phone, c["code"]):
        keepers[state.unit_label(b)] = state.unit(c["code"], b["building"], b["unit"])["keeperTel"]
    return [{"dyName": name, "gjTel": tel} for name, tel in keepers.items()]


def housekeeper_phone(p):
    c = state.community(p.get("community"))
    return {"result": 0} if c is None else {"result": 1, "phoneList": housekeepers(c, p.get("phone"))}


def upload_phone_book(p):
    phone, version = p.get("phone"), number(p, "version")
    stored = data["phoneBooks"].get(phone, {"version": 0})
    if phone not in data["users"] or version <= stored["version"]:
        return {"result": 0, "version": stored["version"]}
    data["phoneBooks"][phone] = {"version": version, "phoneBook": p.get("phoneBook", "")}
    return dict(data["phoneBooks"][phone], result=1)


def down_phone_book(p):
    stored = data["phoneBooks"].get(p.get("phone"))
    if stored is None or stored["version"] <= number(p, "version"):
        return {"result": 0, "version": stored["version"] if stored else 0}
    return dict(stored, result=1)


S = "superkeyssoservicemanage/"
ROUTES = {S + "ssoioslogin": login, S + "ssologin": login, S + "getVerification": get_verification,
          S + "register": register, S + "backPwd": back_pwd, S + "updatePwd": update_pwd,
          S + "updateLoginPersonelInfo": update_personel_info, S + "getHeadPortrait": head_portrait,
          S + "getRegions": regions, S + "getCommunitys": communities, S + "getCommunityRegionInfo": region_info,
          S + "getBuildings": lambda p: id_names(state.buildings(p.get("community"))),
          S + "getUnits": lambda p: id_names(state.units(p.get("community"), p.get("building"))),
          S + "getHouses": lambda p: id_names(state.houses(p.get("community"), p.get("building"), p.get("unit"))),
          S + "bindHouse": bind_house, S + "autoBindHouse": auto_bind_house,
          S + "relieveBindHouse": relieve_bind_house, S + "getBindCommunitys": binded_communitys,
          S + "getHousekeeperPhone": housekeeper_phone,
          S + "uploadPhoneBook": upload_phone_book, S + "downPhoneBook": down_phone_book}
ROUTES.update({S + kind: banner(kind) for kind in ("getCityGGBanner", "getCityZJGGBanner", "getCityZXBanner",
                                                    "getBanner1", "getBanner2", "getBanner3", "getBanner4",
                                                    "getBanner5")})
