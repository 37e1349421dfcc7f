package kd.bos.entity.validate;

/** Stand-in for the platform's ErrorLevel: severity of a validation message; metadata picks it by index. */
public enum ErrorLevel {
    Warning, Error, FatalError
}
