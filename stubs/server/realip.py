"""Real-IP service (<base>/api/v2/realip, base realip.example): answers the caller's address as this
server sees it."""


def realip(p):
    return {"result": 1, "ip": p["remote_addr"]}


ROUTES = {"v2/realip": realip}
