/*
 * Replacement of the treasury platform library: the new business status of a debt bill, to be
 * written onto the deposit entries that name it.
 */
package kd.tmc.fbp.common.model.surety;

public class SuretyDebtEntryStatusInfo {

    private final Long id;
    private final String entityName;
    private final String bizStatus;

    public SuretyDebtEntryStatusInfo(Long id, String entityName, String bizStatus) {
        this.id = id;
        this.entityName = entityName;
        this.bizStatus = bizStatus;
    }

    public Long getId() {
        return id;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getBizStatus() {
        return bizStatus;
    }
}
