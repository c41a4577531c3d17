/*
 * Holds the site's base address that MainActivity compares page addresses against, plus an ID
 * value.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    //访问网址
    public static final String url = "https://www.site.example/m/";

    public static final String ID = "YOUR_BX_ID";

}
