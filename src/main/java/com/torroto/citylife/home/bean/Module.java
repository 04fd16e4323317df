package com.torroto.citylife.home.bean;

/**
 * A tile of the home screen's module grid: type 1 opens a native screen chosen by its code,
 * type 2 opens its url as a web page; logCode names the tile in the click statistics.
 */
public class Module {
    private final int iconRes;
    private final String name;
    private final int type;
    private final String code;
    private final String url;
    private final String logCode;

    public Module(int iconRes, String name, int type, String code, String url, String logCode) {
        this.iconRes = iconRes;
        this.name = name;
        this.type = type;
        this.code = code;
        this.url = url;
        this.logCode = logCode;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    /**
     * The code under the name the icon handlers use for it.
     */
    public String getWhat() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    public String getLogCode() {
        return logCode;
    }
}
