// Stand-in for the platform's app look-up: an entity's app is the prefix of its number.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNum) {
        int i = formNum.indexOf('_');
        return i < 0 ? formNum : formNum.substring(0, i);
    }
}
