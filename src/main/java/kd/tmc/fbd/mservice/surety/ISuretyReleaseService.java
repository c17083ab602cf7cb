/*
 * The guarantee-deposit release service that business bills call.
 */
package kd.tmc.fbd.mservice.surety;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISuretyReleaseService {

    Map<Long, String> validateBeforeRelease(DynamicObject[] bizBills);

    void release(DynamicObject[] bizBills);
}
