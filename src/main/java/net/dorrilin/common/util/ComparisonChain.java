package net.dorrilin.common.util;

/**
 * Compares by several keys in turn: the first comparison that is not equal decides the result,
 * and later ones are skipped.
 */
public final class ComparisonChain {

    private final int result;

    private ComparisonChain(int result) {

        this.result = result;

    }

    public static ComparisonChain start() {

        return new ComparisonChain(0);

    }

    public <T extends Comparable<? super T>> ComparisonChain compare(T left, T right) {

        // Once a key differs the chain returns itself, so later keys are never compared. Signum
        // keeps the result at -1, 0 or 1. left must not be null.
        return result != 0 ? this : new ComparisonChain(Integer.signum(left.compareTo(right)));

    }

    /**
     * Negative, zero or positive as the first unequal key compared.
     */
    public int result() {

        return result;

    }

}
