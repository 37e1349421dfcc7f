/*
 * Forwards to TableMetaUtils.updateTableMetas with the same arguments and does nothing else.
 */
package kd.bos.nocode.mservice.impl;

import java.util.List;

import kd.bos.nocode.mservice.NoCodeRefBillTableService;
import kd.bos.nocode.util.TableMetaUtils;

public class NoCodeRefBillTableServiceImpl implements NoCodeRefBillTableService {

    @Override
    public void updateTableMetas(List<String> formIds, String refFormId) {
        TableMetaUtils.updateTableMetas(formIds, refFormId);
    }
}
