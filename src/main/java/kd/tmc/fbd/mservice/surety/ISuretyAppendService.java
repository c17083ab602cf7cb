/*
 * The guarantee-deposit top-up service that business bills call.
 */
package kd.tmc.fbd.mservice.surety;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISuretyAppendService {

    Map<Long, String> validateBeforeAppend(DynamicObject[] bizBills);

    void append(DynamicObject[] bizBills);
}
