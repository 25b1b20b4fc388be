package net.dorrilin.common.util;

/**
 * A row that may be a section header.
 */
public interface HeaderItemRow {
    /**
     * True for a section header row, false for an ordinary item.
     */
    boolean isHeader();
}
