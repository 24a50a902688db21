/*
 * Holds the station's settings as public static strings that any class can read or overwrite at
 * run time. The stream URL matches the one VideoActivity plays.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

public class Info {

    public static String WebviewURL = "";
    public static String GooglePlayURL = "";

    public static String EmailId = "";
    public static String EmailSubject = "";

    public static String StationName = "stazioneweb";
    public static String MobileNo = "+39";
    public static String metaDataNoti = "";
    public static String StationURL = "https://stream.example:443/9086/9086/playlist.m3u8";
}
