/*
 * Pairs a ResolveInfo with a mutable weight. Ordering, equality and hash all use the weight's
 * float bits alone, ignoring resolveInfo and historyModel.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class ResolveInfoWeight
    implements Comparable
{
    public ResolveInfoWeight(ChooserHistoryModel model, ResolveInfo resolveInfo)
    {
        historyModel = model;
        this.resolveInfo = resolveInfo;
    }

    public final int compareTo(Object other)
    {
        // Subtracts this weight's bits from the other's, so for non-negative weights heavier
        // entries sort first. For example, 2.0f has bits 0x40000000 and 1.0f has 0x3F800000, so
        // comparing 2.0 with 1.0 gives a negative result.
        return Float.floatToIntBits(((ResolveInfoWeight)other).weight) - Float.floatToIntBits(weight);
    }

    public final boolean equals(Object other)
    {
        boolean equal;
        if (this == other)
            equal = true;
        else
        if (other == null)
            equal = false;
        else
        if (getClass() != other.getClass())
            equal = false;
        else
        if (Float.floatToIntBits(weight) != Float.floatToIntBits(((ResolveInfoWeight)other).weight))
            equal = false;
        else
            equal = true;
        return equal;
    }

    public final int hashCode()
    {
        return Float.floatToIntBits(weight) + 31;
    }

    public final String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("resolveInfo:").append(resolveInfo.toString());
        // BigDecimal prints the exact binary value, so 0.1f shows as
        // 0.100000001490116119384765625.
        builder.append("; weight:").append(new BigDecimal(weight));
        builder.append("]");
        return builder.toString();
    }

    final ChooserHistoryModel historyModel;
    public float weight;
    public final ResolveInfo resolveInfo;
}
