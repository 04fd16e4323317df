"""The app's version JSON that the update check (XdUpdateAgent) reads at R.string.testUrl:
.../CityLife/update/version.json, and the package its url names (.../update/citylife-1.1.apk)."""
from state import data


def version(p):
    return dict(data["appVersion"])


def package(p):
    """Bytes made here, as many as the version JSON's size says."""
    size = data["appVersion"]["size"]
    return (bytes(range(256)) * (size // 256 + 1))[:size]


ROUTES = {"update/version.json": version, "update/citylife-1.1.apk": package}
