// Stand-in for the platform's close callback of a shown form (a type only here).
package kd.bos.form;

public class CloseCallBack {
}
