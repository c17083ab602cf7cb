/*
 * Replacement of the treasury platform library: the databases the treasury applications use.
 */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute META = new DBRoute("meta");
    public static final DBRoute TMC = new DBRoute("tmc");
}
