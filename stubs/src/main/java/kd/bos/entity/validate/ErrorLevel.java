// Stand-in for the platform's level of an operation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info
}
