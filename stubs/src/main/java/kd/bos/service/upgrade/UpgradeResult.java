/*
 * Stand-in of the hosting business platform: the outcome of an upgrade hook.
 */
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
