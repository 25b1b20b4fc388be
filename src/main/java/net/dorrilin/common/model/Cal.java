package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A calendar that events belong to; events refer to it by id and show its colour.
 */
@DatabaseTable(tableName = "Cal")
public class Cal implements Serializable {

    /**
     * Stored as "_id", the column name Android cursor adapters expect.
     */
    @DatabaseField(id = true, columnName = "_id")
    private int id;
    @DatabaseField
    private int color;

    public void setId(int id) {

        this.id = id;

    }

    public int getColor() {

        return color;

    }

}
