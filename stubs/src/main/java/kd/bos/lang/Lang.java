// Stand-in for the platform's language of the request: always the one default language here.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
