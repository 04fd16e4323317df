"""Real-IP service (<base>/api/v2/realip, base realip.example): answers the caller's address as this
server sees it. Route handlers get only the parameters, so the address is read from the request
that main.Handler.answer, the caller of every handler, is answering."""
import sys


def realip(p):
    frame = sys._getframe(1)
    while not hasattr(frame.f_locals.get("self"), "client_address"):
        frame = frame.f_back
    return {"result": 1, "ip": frame.f_locals["self"].client_address[0]}


ROUTES = {"v2/realip": realip}
