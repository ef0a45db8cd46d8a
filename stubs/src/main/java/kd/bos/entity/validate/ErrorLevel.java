// Stand-in of the platform: the level of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
