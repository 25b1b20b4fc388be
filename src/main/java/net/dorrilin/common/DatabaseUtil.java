package net.dorrilin.common;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Shortcuts to the DAOs of the app's database helper; failures are logged and reported as null
 * or false.
 */
public class DatabaseUtil {

    /**
     * Null both when no row has the id and when the query fails.
     */
    public static <T> T queryForId(Class<T> cls, Object id) {
        try {
            Dao<T, Object> dao = PLApplication.getHelper().getDao(cls);
            return dao.queryForId(id);
        } catch (SQLException e) {
            PLLog.error("Query for " + cls.getSimpleName() + " " + id + " failed", e);
            return null;
        }
    }

    /**
     * Returns true when the row was written.
     */
    public static <T> boolean createOrUpdate(T object) {
        try {
            // true means no exception was thrown; the affected row count is not checked.
            dao(object).createOrUpdate(object);
            return true;
        } catch (SQLException e) {
            PLLog.error("Saving " + object + " failed", e);
            return false;
        }
    }

    public static <T> boolean create(T object) {
        try {
            // true only when exactly one row was inserted.
            return dao(object).create(object) == 1;
        } catch (SQLException e) {
            PLLog.error("Creating " + object + " failed", e);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Dao<T, Object> dao(T object) throws SQLException {
        // The DAO is picked by runtime class, so a subclass instance uses the subclass's DAO. The
        // cast is unchecked because getClass() is typed Class<? extends T>.
        return PLApplication.getHelper().getDao((Class<T>) object.getClass());
    }
}
