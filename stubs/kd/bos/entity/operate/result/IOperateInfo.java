package kd.bos.entity.operate.result;

/** Stand-in for the platform's IOperateInfo: one message of an operation's result. */
public interface IOperateInfo {
    String getMessage();
}
