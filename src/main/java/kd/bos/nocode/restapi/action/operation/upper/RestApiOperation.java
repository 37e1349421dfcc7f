/*
 * Contract for one REST operation: execute calls validator, a no-op by default, and then invoke.
 */
package kd.bos.nocode.restapi.action.operation.upper;

import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * 一次接口操作：先校验，再执行
 */
public interface RestApiOperation<T> {

    default void validator() {
    }

    RestApiServiceData<T> invoke();

    default RestApiServiceData<T> execute() {
        validator();
        return invoke();
    }
}
