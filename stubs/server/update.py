"""The app's version JSON that the update check (XdUpdateAgent) reads at R.string.testUrl:
.../CityLife/update/version.json."""
from state import data


def version(p):
    return dict(data["appVersion"])


ROUTES = {"update/version.json": version}
