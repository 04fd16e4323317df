"""SIP manager (:9090/SipManager/<name>): the community's SIP settings and cameras, and the unit
door and elevator devices of the houses the phone has bound. A device's callee is the community's
prefixCode + building + unit + device number (UnitDeviceListView reads building and unit from it)."""
import state

NOT_BOUND = {"result": 0, "msg": "未绑定该小区的房产"}


def account(p):
    c = state.community(p.get("community"))
    if c is None or not state.bindings(p.get("phone"), c["code"]):
        return NOT_BOUND
    return dict(c["sip"], result=1, cameras=c["cameras"])


def devices(p, group):
    c = state.community(p.get("community"))
    bound = state.bindings(p.get("phone"), c["code"]) if c else []
    if not bound:
        return NOT_BOUND
    found = []
    for b in bound:
        u = state.unit(c["code"], b["building"], b["unit"])
        prefix = c["prefixCode"] + b["building"] + b["unit"]
        found.append(group(b, u, prefix))
    return {"result": 1, "devices": found}


def unit_devices(p):
    return devices(p, lambda b, u, prefix: {
        "villageName": state.unit_label(b),
        "list": [{"position": i + 1, "roomcode": b["house"], "callee": prefix + d["no"], "name": d["name"]}
                 for i, d in enumerate(u["doors"])]})


def ladder_devices(p):
    return devices(p, lambda b, u, prefix: {
        "unitName": state.unit_label(b),
        "celllist": [{"position": floor, "roomcode": b["house"],
                      "devicelist": [{"callee": prefix + d["no"], "name": d["name"]} for d in u["lifts"]]}
                     for floor in u["liftFloors"]]})


ROUTES = {"sipmanager/getSipAccount": account, "sipmanager/getSipUnitDevices": unit_devices,
          "sipmanager/getSipLaddeDevices": ladder_devices}
