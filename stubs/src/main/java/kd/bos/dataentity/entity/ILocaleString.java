// Stand-in for the platform's multi-language text: one text here.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
