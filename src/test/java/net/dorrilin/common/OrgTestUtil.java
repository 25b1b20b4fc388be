package net.dorrilin.common;

import com.j256.ormlite.table.TableUtils;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.stub.ApiServer;

/** Helpers of the organization tests. */
class OrgTestUtil {
    /** Empties the saved organizations and directories: the database helper outlives a test. */
    static void clearSaved() throws Exception {
        TableUtils.clearTable(PLApplication.getHelper().getConnectionSource(), Organization.class);
        TableUtils.clearTable(PLApplication.getHelper().getConnectionSource(), Directory.class);
    }

    static long requests(ApiServer server, String path) {
        // This matches on the path's end only, so requests of any method count.
        return server.requests().stream().filter(r -> r.path.endsWith(path)).count();
    }
}
